/*
 * Plays a video from a URL in a popup made of a title, a VideoView with a MediaController, and a
 * background frame. setupPlayer registers the prepare, completion and error listeners, then sets
 * the URI. On the first preparation onPrepared starts from the beginning; on any later one it
 * restores the position and play state that pauseView saved. White backgrounds hide the video area
 * until a preparation finishes and turn transparent then, and pauseView makes them white again.
 * hidePopup stops any playback that was started, and completion or failure is reported through
 * onSetupPlayerCompletionListener.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class PopupVideoLayout extends LinearLayout {
    private static final String TAG = "PopupVideoLayout";

    private final TextView titleView;
    private final VideoView mainView;
    private final FrameLayout videoBGFrame;
    /**
     * True from the start in onPrepared until hidePopup stops playback.
     */
    private boolean isPlaying = false;

    /**
     * Set true by setupPlayer and cleared only by an error; the completion listener reports it.
     */
    private boolean isSetupSuccess = false;
    /**
     * Set by pauseView only when the video was playing, so the next preparation resumes playback
     * instead of staying paused.
     */
    private boolean isPauseVideoOnActivityPause = false;
    /**
     * Chooses the onPrepared branch: false for the first preparation after setupPlayer, true for
     * any later one.
     */
    private boolean isPlaybackPreparationCompleted = false;
    /**
     * Milliseconds saved by pauseView and restored by the next preparation.
     */
    private int currentVideoPosition = 0;

    public PopupVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.popup_video, this);

        titleView = (TextView) layout.findViewById(R.id.popupVideoTitle);
        mainView = (VideoView) layout.findViewById(R.id.popupVideoMainView);
        videoBGFrame = (FrameLayout) layout.findViewById(R.id.popupVideoBG);

        // An opaque background on the VideoView covers its video surface, so nothing shows there
        // before the first preparation.
        mainView.setBackgroundColor(Color.WHITE);
        videoBGFrame.setBackgroundColor(Color.WHITE);
    }

    public int getTitleHeight()
    {
        return titleView.getHeight();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public VideoView getMainView()
    {
        return mainView;
    }

    public void showPopup()
    {
        if(this.getVisibility() == INVISIBLE) {
            titleView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.VISIBLE);
            videoBGFrame.setVisibility(View.VISIBLE);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup()
    {
        if(this.getVisibility() == VISIBLE) {
            // Stops playback only if it was started since the last setup.
            if(isPlaying) {
                mainView.stopPlayback();
                isPlaying = false;
            }
            this.setVisibility(INVISIBLE);
            titleView.setVisibility(INVISIBLE);
            mainView.setVisibility(INVISIBLE);
            videoBGFrame.setVisibility(INVISIBLE);
        }
    }

    /**
     * Consumes every touch so that touches do not reach views beneath the popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    /**
     * The listeners are replaced on each call, and the URI is set last so that preparation begins
     * only after the state below has been reset.
     */
    public void setupPlayer(String videoUrl, onSetupPlayerCompletionListener compListener) {

        Log.d(TAG, String.format("setupPlayer videoUrl=%s", videoUrl));
        MediaController mediaController = new MediaController(getContext()) {
        };
        mediaController.setAnchorView(mainView);
        mainView.setMediaController(mediaController);

        mainView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, String.format("MediaPlayer.OnPreparedListener isPlaybackPreparationCompleted=%b isSetupSuccess=%b",
                        isPlaybackPreparationCompleted,
                        isSetupSuccess
                ));
                if(!isPlaybackPreparationCompleted) {
                    // 最初にAndroid側から動画データを読み込んだ場合の処理
                    mainView.start();
                    mainView.pause();
                    currentVideoPosition = 0;
                    mainView.seekTo(currentVideoPosition);
                    isPlaybackPreparationCompleted = true;
                    // The backgrounds turn transparent only once the video is prepared, so the
                    // surface appears with content instead of blank.
                    videoBGFrame.setBackgroundColor(Color.TRANSPARENT);
                    mainView.setBackgroundColor(Color.TRANSPARENT);
                    mainView.start();
                    isPlaying = true;
                    // show() here uses the controller's default timeout, while the resume and
                    // completion paths use show(0), which keeps it up until it is hidden.
                    mediaController.show();
                }
                // Activityのライフサイクルで自動Pause後に再開された場合の処理
                else {
                    mainView.start();
                    mainView.pause();
                    mainView.seekTo(currentVideoPosition);
                    videoBGFrame.setBackgroundColor(Color.TRANSPARENT);
                    mainView.setBackgroundColor(Color.TRANSPARENT);
                    // Resumes only if pauseView found the video playing; otherwise it stays paused
                    // at the saved position.
                    if (isPauseVideoOnActivityPause) {
                        mainView.start();
                        isPlaying = true;
                    }
                    mediaController.show(0);
                }
            }
        });
        mainView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG, String.format("MediaPlayer.OnCompletionListener isPlaying=%b isSetupSuccess=%b",
                        mainView.isPlaying(),
                        isSetupSuccess
                ));

                // Called on each completion with isSetupSuccess, which is still true here unless
                // an error came earlier.
                if (compListener != null) {
                    compListener.onSetupCompletion(isSetupSuccess);
                }

                // Rewinds to the start and keeps the controller shown so the user can play it
                // again.
                if(isSetupSuccess) {
                    currentVideoPosition = 0;
                    mediaPlayer.seekTo(currentVideoPosition);
                    mediaController.show(0);
                }
            }
        });
        mainView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "MediaPlayer.onError");
                isSetupSuccess = false;
                mainView.setVideoURI(null);
                if(compListener != null) {
                    compListener.onSetupCompletion(isSetupSuccess);
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Resetting these before setVideoURI makes the next onPrepared take the first-preparation
        // branch and start from 0.
        currentVideoPosition = 0;
        isPlaybackPreparationCompleted = false;
        isSetupSuccess = true;
        // Letters, digits, unreserved characters and those in Globals.ALLOWED_URI_CHARS are kept;
        // every other character is percent-encoded as UTF-8 bytes.
        String encodedUrl = Uri.encode(videoUrl, Globals.ALLOWED_URI_CHARS);
        mainView.setVideoURI(Uri.parse(encodedUrl));
    }

    public void pauseView()
    {
        Log.d(TAG, String.format("pauseView isPlaybackPreparationCompleted=%b isPlaying=%b",
                isPlaybackPreparationCompleted, mainView.isPlaying()
        ));

        // Cleared first, so a pause while stopped, or before preparation, never makes the next
        // preparation resume playback.
        isPauseVideoOnActivityPause = false;

        // Before the first preparation there is no position to save.
        if(isPlaybackPreparationCompleted) {
            if (mainView.isPlaying()) {
                mainView.pause();
                isPauseVideoOnActivityPause = true;
            }

            currentVideoPosition = mainView.getCurrentPosition();

            // White backgrounds hide the video surface until onPrepared makes them transparent
            // again.
            mainView.setBackgroundColor(Color.WHITE);
            videoBGFrame.setBackgroundColor(Color.WHITE);
        }
    }

    public static interface onSetupPlayerCompletionListener {
        public void onSetupCompletion(boolean isSuccess);
    }
}
