package com.belnonex.vpsapviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * ビューアー上で表示に使用するカスタムプログレスダイアログクラス
 * The custom progress dialog class which is used in the display on the viewer.
 */
public class CustomProgressDialog extends AlertDialog {
    /**
     * Setters called before onCreate only cache their values. onCreate replays them once the views
     * exist.
     */
    private final static String TAG = "CustomProgressDialog";

    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    private String mProgressNumberFormat;
    private NumberFormat mProgressPercentFormat;
    /**
     * These cached values are used only until onCreate inflates the layout.
     */
    private int mMax = 0;
    private int mSecondaryMax = 0;
    private int mProgressVal = 0;
    private int mSecondaryProgressVal = 0;

    private ProgressBar mSecondaryProgress;
    private CharSequence mMessage;
    /**
     * Read once in onCreate. Later calls to setSecondaryVisible do not change the visibility.
     */
    private boolean mSecondaryVisible = true;
    private Handler mViewUpdateHandler = null;

    /**
     * コンストラクター
     * Constructor
     * @param context Contextオブジェクト 　Context object
     */
    CustomProgressDialog(Context context) {
        // Formats are set up in the constructor because updateText may run as soon as onCreate
        // posts an update.
        super(context);
        initFormats();
    }

    /**
     * オーバーライド: ダイアログ生成時
     * Override: When creating the dialog
     * @param savedInstanceState セーブインスタンスステート　Save Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Handler作成
        // Create the Handler
        mViewUpdateHandler = new UpdateHandler(this);
        // カスタムプログレスダイアログレイアウト読み込み
        // Read the custom progress dialog layout
        View mainView = View.inflate(getContext(), R.layout.custom_dialog_progress, null);
        // The handler is created above so the replayed setters and the onProgressChanged call
        // below can post a text update.
        mProgress = (ProgressBar)mainView.findViewById(R.id.progress);
        mSecondaryProgress = (ProgressBar)mainView.findViewById(R.id.secondary_progress);
        mSecondaryProgress.setVisibility(mSecondaryVisible ? View.VISIBLE : View.GONE);
        mProgressNumber = (TextView)mainView.findViewById(R.id.progress_number);
        mProgressPercent = (TextView)mainView.findViewById(R.id.progress_percent);
        setView(mainView);
        // Only the percentage text is shown; the count text stays hidden.
        mProgressNumber.setVisibility(View.INVISIBLE);
        // Max is replayed before progress so the bar's range is set first. Only positive cached
        // values are replayed; zero stays at the bar's default.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mProgressVal > 0) {
            setProgress(mProgressVal);
        }
        if (mSecondaryMax > 0) {
            setSecondaryMax(mSecondaryMax);
        }
        if (mSecondaryProgressVal > 0) {
            setSecondaryProgress(mSecondaryProgressVal);
        }
        if (mMessage != null) {
            // mProgress is set by now, so this goes straight to the AlertDialog message.
            setMessage(mMessage);
        }
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    /**
     * オーバーライド: メッセージ設定
     * Override: Set the message
     * @param message 　message to be displayed
     */
    @Override
    public void setMessage(CharSequence message) {
        // mProgress is null until onCreate, which is the sign that the views do not exist yet.
        if (mProgress == null) {
            mMessage = message;
        }
        else {
            super.setMessage(message);
        }
    }

    /**
     * 必要ダイアログプログレス表示状態更新
     * Update of the required dialog progress display state
     * @param value 　progress value
     */
    public void setProgress(int value) {
        if (mProgress == null) {
            mProgressVal = value;
        }
        else {
            mProgress.setProgress(value);
            onProgressChanged();
        }
    }

    /**
     * セットMAX表示状態値　Value for displaying the status of set MAX
     * @param max max value
     */
    public void setMax(int max) {
        if (mProgress == null) {
            mMax = max;
        }
        else {
            mProgress.setMax(max);
            onProgressChanged();
        }
    }

    /**
     * 二次プログレスバーの表示状態更新
     * Update the display state of the secondary progress bar
     * @param secondaryProgress 二次プログレスバーの状態値　secondary progress bar's state value
     */
    public void setSecondaryProgress(int secondaryProgress) {
        // The secondary setters never post a text update. The text reflects only the primary bar.
        if (mSecondaryProgress == null) {
            mSecondaryProgressVal = secondaryProgress;
        }
        else {
            mSecondaryProgress.setProgress(secondaryProgress);
        }
    }

    /**
     * 二次セットMAX表示状態値　Value for displaying the status of the secondary set MAX
     * @param secondaryMax max vallue
     */
    public void setSecondaryMax(int secondaryMax) {
        if (mSecondaryProgress == null) {
            mSecondaryMax = secondaryMax;
        }
        else {
            mSecondaryProgress.setMax(secondaryMax);
        }
    }

    /**
     * 二次プログレスバー可視状態設定　Setup the state for visibility of secondary progress bar
     * @param secondaryVisible 可視状態設定値　Value to set the state to be visible
     */
    public void setSecondaryVisible(boolean secondaryVisible) {
        mSecondaryVisible = secondaryVisible;
    }

    /**
     * プログレスバーの初期設定　プログレスパーセントフォーマット先読み
     * Initial setting of the progress bar: Prefetch of progress percent format
     */
    private void initFormats() {
        // Widths 1 and 2, so progress 3 of max 5 reads "3/ 5".
        mProgressNumberFormat = "%1d/%2d";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        // No fraction digits, so 1 of 3 shows as a whole percent, such as 33%.
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    /**
     * プログレスバーテキスト更新
     * Update the progress bar text
     */
    private void updateText() {
        final int progress = mProgress.getProgress();
        final int max      = mProgress.getMax();
        String format = mProgressNumberFormat;
        mProgressNumber.setText(String.format(format, progress, max));
        double percent;
        // Max 0 shows 0% instead of dividing by zero.
        if (max == 0) {
            percent = 0;
        }
        else {
            percent = (double)progress / (double)max;
        }
        SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
        tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mProgressPercent.setText(tmp);
    }

    /**
     * プログレスバー変化処理
     * posts a message to the Handler
     */
    private void onProgressChanged() {
        if (mViewUpdateHandler != null) {
            // Several changes before the handler runs collapse into one update, which reads the
            // latest values.
            if (!mViewUpdateHandler.hasMessages(0)) {
                mViewUpdateHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * ハンドラークラス
     * ダイアログがリークしないようにCustomProgressDialogへのWeakReferenceを保持する
     */
    private static class UpdateHandler extends Handler {
        /**
         * Weak so a pending message does not keep a closed dialog alive.
         */
        private final WeakReference<CustomProgressDialog> refDialog;
        public UpdateHandler(CustomProgressDialog dialog) {
            this.refDialog = new WeakReference<CustomProgressDialog>(dialog);
        }

        /**
         * オーバーライド: HandlerMessage処理
         * from the super class, Handler
         * 1-Checks if the CustomProgressDialog instance is still available.
         * 2-Invokes updateText() method.
         */
        @Override
        public void handleMessage(Message msg) {
            CustomProgressDialog strongDialog = refDialog.get();
            // The dialog was collected, so there is nothing to update.
            if (strongDialog == null) {
                return;
            }
            strongDialog.updateText();
        }
    }
}
