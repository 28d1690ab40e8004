/*
 * Shows a block's three-dimensional model in a CustomGLSurfaceView, titled with the block name
 * from the launching intent. As with the image screen, the model comes from Globals.dfmData rather
 * than the intent, and the background colour comes from the user settings. The up button finishes
 * the activity.
 */
package com.belnonex.vpsapviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * DFM三次元モデル表示用Activityクラス
 */
public class ModelActivity extends AppCompatActivity
{
    /** クラスタグ(固定) */
    private static final String TAG = "ModelActivity";

    /** 三次元モデル表示用のビュー */
    private CustomGLSurfaceView mainView = null;

    /** このActivityで表示対象とする三次元モデルのURL */
    private String modelUrl = "";

    /**
     * 画面初期化処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // レイアウトをセット
        setContentView(R.layout.activity_model);

        // ツールバーに独自ツールバーを適用
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // ナビゲーションボタンを表示する
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Activity間でやり取りされた情報の取得
        Intent intent = getIntent();
        this.modelUrl = intent.getStringExtra(Globals.EXTRA_NAME_MODEL_VIEW_URL);
        String blockName = intent.getStringExtra(Globals.EXTRA_NAME_MODEL_VIEW_BLOCK_NAME);
        setTitle(blockName); // ActionBarのタイトルに三次元モデルのブロック名を表示する

        // The model is handed over only when the layout provides this view; without it the screen
        // shows just the toolbar.
        mainView = findViewById(R.id.overlapModelView);
        if (mainView != null) {
            // 三次元モデルデータをセット
            setDfmData();
        }
    }

    /**
     * デバイス回転時の構成変更を処理する
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Runs only when the manifest declares these configuration changes. The logged content
        // size is the pre-change one, or -1 if the content root is missing.
        super.onConfigurationChanged(newConfig);

        // ↓動作確認用
        ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
        int width = -1;
        int height = -1;
        if (contentRoot != null) {
            width = contentRoot.getWidth();
            height = contentRoot.getHeight();
        }
        Log.d(TAG, String.format("onConfigurationChanged contentRoot old%s newOrientation=%d, newScreenSize=(%d,%d)",
                String.format("ContentSize=(%d,%d)", width, height),
                newConfig.orientation,
                newConfig.screenWidthDp,
                newConfig.screenHeightDp));
    }

    /** ナビゲーションボタンダウンイベントの処理(オーバーライド) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // ActionBarのナビゲーションボタンが押下された場合の処理
                // (このActivityを終了する＝親Activityに戻る)
                finish();
                // Returning true marks the home press as handled.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * フィールドに三次元モデルの情報を設定してコントロール上に設定する処理
     */
    private void setDfmData() {
        Globals g = Globals.getInstance();
        if (g.dfmData != null) {

            // The background colour is applied before the model is passed in. When dfmData is
            // null, neither call happens and the view keeps its own defaults.
            Color backColor = g.userDefaults.getBGColor3DModel();
            mainView.setBackColor(backColor);
            mainView.setDFMData(g.dfmData);
        }
    }
}
