/*
 * Shows a popup with a title and a WebView, both taken from the popup_image layout, and displays
 * the HTML held in Globals.imageHtml. setImage hands that HTML to the WebView as base64 data.
 * hidePopup loads a blank page, so the old content is dropped. showPopup and hidePopup only switch
 * between VISIBLE and INVISIBLE, so a popup set to GONE stays GONE until its visibility is changed
 * some other way.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class PopupImageLayout extends LinearLayout {
    private static final String TAG = "PopupImageLayout";

    private final TextView titleView;
    private final WebView mainView;

    public PopupImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.popup_image, this);

        titleView = (TextView) layout.findViewById(R.id.popupImageTitle);
        mainView = (WebView) layout.findViewById(R.id.popupImageMainView);

        // The layout editor preview stops here, so the WebView settings and client are applied
        // only at run time.
        if (isInEditMode()) {
            return;
        }

        if (mainView != null) {
            // Built-in zoom, overview mode and a wide viewport together make the page open scaled
            // to the view width, and the user can then pinch it larger.
            mainView.getSettings().setBuiltInZoomControls(true);
            mainView.getSettings().setLoadWithOverviewMode(true);
            mainView.getSettings().setUseWideViewPort(true);
            // The client only logs page start, page finish and load errors, then falls back to the
            // default behaviour.
            mainView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                    Log.d(TAG, "WebViewClient.onPageStarted");
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url){
                    Log.d(TAG, "WebViewClient.onPageFinished");
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
                    Log.d(TAG, "WebViewClient.onReceivedError");
                    super.onReceivedError(view, request, error);
                }

            });
        }
    }

    /**
     * Returns 0 until the title has been laid out.
     */
    public int getTitleHeight()
    {
        return titleView.getHeight();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public WebView getMainView()
    {
        return mainView;
    }

    public void showPopup()
    {
        // Only an INVISIBLE popup is shown; calling this again while it is visible does nothing.
        if(this.getVisibility() == INVISIBLE) {
            titleView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.VISIBLE);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup()
    {
        if(this.getVisibility() == VISIBLE) {
            this.setVisibility(INVISIBLE);
            titleView.setVisibility(INVISIBLE);
            mainView.setVisibility(INVISIBLE);
            // Replaces the HTML with an empty page so the old image does not remain in the view
            // when the popup is next shown.
            mainView.loadUrl("about:blank");
        }
    }

    public void setImage()
    {
        Globals globals = Globals.getInstance();

        // With no HTML set, the view keeps whatever it last loaded.
        if (globals.imageHtml != null) {
            // load html data, in base64 so that a '#' or '%' in it is not read as part of a URL
            mainView.loadData(Base64.encodeToString(globals.imageHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    "text/html; charset=utf-8", "base64");
        }
    }

    public static interface onLoadCompletionListener {
        public void onLoadCompletion(boolean isSuccess);
    }
}
