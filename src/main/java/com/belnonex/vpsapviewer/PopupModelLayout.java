/*
 * Shows a popup with a title and a CustomGLSurfaceView from the popup_model layout, and the view
 * draws the DFM data held in Globals. setupScene hands that data to the view, and clearScene hands
 * it null. setBackColor gives the view and its framing layout's background the same colour. The
 * owner forwards its own pause and resume to onPause and onResume.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupModelLayout extends LinearLayout {
    private static final String TAG = "PopupModelLayout";

    private final TextView titleView;
    private final CustomGLSurfaceView mainView;

    public PopupModelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.popup_model, this);

        titleView = (TextView) layout.findViewById(R.id.popupModelTitle);
        mainView = (CustomGLSurfaceView) layout.findViewById(R.id.popupModelMainView);
    }

    public int getTitleHeight()
    {
        return titleView.getHeight();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public CustomGLSurfaceView getMainView()
    {
        return mainView;
    }

    public void showPopup()
    {
        Log.d(TAG, "showPopup");
        // Only switches from INVISIBLE; a popup that is visible or GONE is left as it is.
        if(this.getVisibility() == INVISIBLE) {
            titleView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.VISIBLE);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup()
    {
        Log.d(TAG, "hidePopup");
        // Only a VISIBLE popup is hidden, and the scene itself is left in place until clearScene
        // runs.
        if(this.getVisibility() == VISIBLE) {
            this.setVisibility(INVISIBLE);
            titleView.setVisibility(INVISIBLE);
            mainView.setVisibility(INVISIBLE);
        }
    }

    public void setupScene()
    {
        Globals globals = Globals.getInstance();
        // When no data is loaded, the scene already in the view is kept.
        if(globals.dfmData != null) {
            mainView.setDFMData(globals.dfmData);
        }
    }

    public void clearScene()
    {
        mainView.setDFMData(null);
    }

    public void setBackColor(Color back)
    {
        // The GL view and the rounded frame around it get the same colour, so the frame's edge
        // blends into the drawing area.
        mainView.setBackColor(back);
        LinearLayout mainViewLayout = findViewById(R.id.popupModelMainViewLayout);
        // The layout's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable bg = (GradientDrawable) mainViewLayout.getBackground();
        bg.setColor(back.toARGB());
    }

    public void onPause()
    {
        mainView.onPause();
    }

    public void onResume()
    {
        mainView.onResume();
    }
}
