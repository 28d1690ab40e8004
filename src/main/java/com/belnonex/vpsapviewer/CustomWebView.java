/*
 * WebView subclass that tells a registered listener about each touch-down seen while deciding
 * whether to intercept touches, then leaves that decision to WebView unchanged.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    private static final String TAG = "CustomWebView";

    private CustomWebViewCallbacks customWebViewCallbacks;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "onInterceptTouchEvent action=" + ev.getActionMasked());
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // setCallbacks must run before the first touch reaches this view, because the listener
            // is called without a null check.
            customWebViewCallbacks.customWebViewActionDown(ev);
        }
        // The result stays WebView's own, so reporting the down never changes where the touch
        // goes.
        return super.onInterceptTouchEvent(ev);
    }

    public void setCallbacks(CustomWebViewCallbacks callbacks) {
        this.customWebViewCallbacks = callbacks;
    }

    public interface CustomWebViewCallbacks {
        void customWebViewActionDown(MotionEvent ev);
    }
}
