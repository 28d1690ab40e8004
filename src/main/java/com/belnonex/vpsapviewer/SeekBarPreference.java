/*
 * Shows a seek bar inside a settings row and stores its position as a float preference scaled by
 * 100, so the bar moves in integer steps of 0.01. The maximum and the default must be set before
 * the view is bound, because binding reads them to size the bar and to fall back when nothing is
 * stored yet. The value is written only when the user lets go of the bar.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/*
アウトラインビューの変化しきい値調整スライダー
*/
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "SeekBarPreference";

    /**
     * Scale between stored floats and bar steps: a maximum of 0.5 gives 50 steps, and progress 37
     * is saved as 0.37.
     */
    private static final int SAVE_VALUE_RATE = 100;
    private float mMaxValue = 0;
    private float mDefaultValue = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_seekbar);
    }

    public void setMax(float max) {
        mMaxValue = max;
    }
    public void setDefault(float defValue) {
        mDefaultValue = defValue;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving only here writes one value per drag gesture, not one per step.
        super.persistFloat(convertToFloat(seekBar.getProgress()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(convertToInt(mMaxValue));
        seekBar.setProgress(convertToInt(super.getPersistedFloat(mDefaultValue)));
    }

    private float convertToFloat(int value) {
        return (float)value/SAVE_VALUE_RATE;
    }

    private int convertToInt(float value) {
        // The cast truncates, so 0.129 becomes step 12 and reads back as 0.12.
        return (int)(value*SAVE_VALUE_RATE);
    }
}
