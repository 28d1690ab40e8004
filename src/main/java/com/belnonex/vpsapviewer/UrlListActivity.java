package com.belnonex.vpsapviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存された文書の一覧
 * A tap returns the entry's URL to MainActivity; a long press opens it in UrlDetailActivity for
 * renaming.
 */
public class UrlListActivity extends AppCompatActivity {

    private static final String TAG = "UrlListActivity";
    private static final String KEY_NAME = "name";
    private static final String KEY_URL = "url";

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.urlListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(Globals.EXTRA_NAME_URL_LIST_SELECTED_URL, Globals.getInstance().urlList.getUrlInfo(position).url);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                UrlInfo urlInfo = Globals.getInstance().urlList.getUrlInfo(position);
                Intent intent = new Intent(UrlListActivity.this, UrlDetailActivity.class);
                intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_URL, urlInfo.shortenedUrl);
                intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_DATE, DateFormat.getDateTimeInstance().format(urlInfo.date));
                intent.putExtra(Globals.EXTRA_NAME_URL_DETAIL_BEFORE_NAME, urlInfo.name);
                startActivityForResult(intent, Globals.REQ_CODE_URL_DETAIL);
                return true;
            }
        });
        showList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Globals.REQ_CODE_URL_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
            UrlList urlList = Globals.getInstance().urlList;
            urlList.setName(Utility.getRealPath(data.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_URL)),
                    data.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_AFTER_NAME));
            urlList.saveToUserDefaults(false, true, false);
            showList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showList() {
        UrlList urlList = Globals.getInstance().urlList;
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < urlList.getCount(); i++) {
            UrlInfo urlInfo = urlList.getUrlInfo(i);
            Map<String, String> row = new HashMap<>();
            row.put(KEY_NAME, urlInfo.name);
            row.put(KEY_URL, urlInfo.url);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { KEY_NAME, KEY_URL }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }
}
