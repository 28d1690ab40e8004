/*
 * Shows one saved URL's name, address and date, lets the user edit the name, and returns the edit
 * to the caller. The three values arrive as Intent extras. The Done key, Back and the Up button
 * each set RESULT_OK with an Intent that carries the URL, the starting name and the name now in
 * the field. onResume replaces the shown name and date when the URL is a sample and the name lacks
 * the sample prefix.
 */
package com.belnonex.vpsapviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;

public class UrlDetailActivity extends AppCompatActivity {

    private static final String TAG = "UrlDetailActivity";

    /**
     * Starting name, returned as the before name next to the edited name.
     */
    private String orgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_detail);

        // スクロールタイトルの設定
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 引数取得
        Intent intent = getIntent();
        String beforeName = intent.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_BEFORE_NAME);
        String url = intent.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_URL);
        String date = intent.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_DATE);

        // 編集情報を表示
        EditText nameEdit = (EditText) findViewById(R.id.nameEditText);
        if (nameEdit != null) {
            nameEdit.setText(beforeName);
        }
        TextView urlTextView = (TextView) findViewById(R.id.urlTextView);
        if (urlTextView != null) {
            urlTextView.setText(url);
        }
        TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
        if (dateTextView != null) {
            dateTextView.setText(date);
        }
        // エンターでも編集終了
        if (nameEdit != null && urlTextView != null) {
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Intent intent = createResultIntent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Kept apart from the field, since the field can change before a result is built.
        orgName = beforeName;

        Log.d(TAG, "onCreate end");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        EditText nameEdit = (EditText) findViewById(R.id.nameEditText);
        TextView urlTextView = (TextView) findViewById(R.id.urlTextView);
        TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
        // Views are looked up again; if any is missing, nothing is replaced.
        if (nameEdit == null || urlTextView == null || dateTextView == null) {
            return;
        }

        String showUrl = urlTextView.getText().toString();
        String beforeName = nameEdit.getText().toString();
        String url = Utility.getRealPath(showUrl);
        // Only URLs that Utility marks as samples get the replacement name and date.
        if(!Utility.isSampleUrl(url)) {
            return;
        }
        String afterName = Utility.getFilenameFromPath(showUrl, true);

        Globals g = Globals.getInstance();
        String prefix = g.getSampleNamePrefix();
        // A name that already has the sample prefix is left alone, so a later resume does not
        // prefix it twice.
        if (beforeName.startsWith(prefix)) {
            return;
        }

        nameEdit.setText(prefix + afterName);
        int i = g.urlList.getIndex(url);
        UrlInfo urlInfo = g.urlList.getUrlInfo(i);

        // The date shown is the stored entry's date, formatted with full date and time styles in
        // the default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        dateTextView.setText(dateFormat.format(urlInfo.date));
    }

    @Override
    public void onBackPressed() {
        Intent intent = createResultIntent();
        // The result is set before super.onBackPressed finishes the activity, so it reaches the
        // caller.
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The Up arrow returns the same result as Back.
            case android.R.id.home:{
                Intent intent = createResultIntent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the current field values, using an empty string for a missing view; the URL is the
     * shown text, not the real path used in onResume.
     */
    private Intent createResultIntent() {
        EditText nameEdit = (EditText) findViewById(R.id.nameEditText);
        String name;
        if (nameEdit != null) {
            name = nameEdit.getText().toString();
        } else {
            name = "";
        }

        TextView urlTextView = (TextView) findViewById(R.id.urlTextView);
        String url;
        if (urlTextView != null) {
            url = urlTextView.getText().toString();
        } else {
            url = "";
        }

        Intent intent = new Intent();
        intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_URL, url);
        intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_BEFORE_NAME, orgName);
        intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_AFTER_NAME, name);
        return intent;
    }
}
