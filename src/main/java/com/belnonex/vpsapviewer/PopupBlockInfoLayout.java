/*
 * Shows a block name in an inflated popup layout, wrapped into lines of at most 20 characters.
 * showPopup and hidePopup switch the whole layout and its text view between visible and invisible.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopupBlockInfoLayout extends LinearLayout{
    private static final String TAG = "PopupBlockInfoLayout" ;
    private static final int MAX_LENGTH_OF_BLOCKNAME_PER_LINE = 20 ;
    private final TextView blockNameView ;

    public PopupBlockInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context) ;
        final View view = inflater.inflate(R.layout.popup_block_info, this);
        blockNameView = (TextView) view.findViewById(R.id.blockNameView);
    }

    public void setBlockName(String blockName){
        //文字列をMAX_LENGTH_OF_BLOCKNAME_PER_LINE文字ごとに分割する
        final String regex = String.format(".{1,%d}", MAX_LENGTH_OF_BLOCKNAME_PER_LINE);
        // "." does not match line terminators, so existing newlines also end a chunk and are
        // replaced by single breaks; e.g. a 45-character name becomes lines of 20, 20 and 5
        // characters, and an empty name gives empty text.
        Matcher matcher = Pattern.compile(regex).matcher(blockName);
        final StringBuffer blockNameBuffer = new StringBuffer();

        while (matcher.find()) {
            if(blockNameBuffer.length()>0) blockNameBuffer.append("\n");
            blockNameBuffer.append(matcher.group());
        }

        //文字列をテキストビューにセット
        blockNameView.setText(blockNameBuffer.toString());
    }

    // ポップアップを表示する
    // VISIBLEに設定
    public void showPopup(){
        // Acts only when the layout is INVISIBLE, so a GONE layout stays hidden.
        if(getVisibility() == INVISIBLE) {
            blockNameView.setVisibility(View.VISIBLE);
            setVisibility(VISIBLE);
        }
    }

    // ポップアップを非表示にする
    // INVISIBLEに設定
    public void hidePopup(){
        // Acts only from VISIBLE; the inner text view is hidden as well, so the next showPopup has
        // to make it visible again.
        if(getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
            blockNameView.setVisibility(INVISIBLE);
        }
    }
}
