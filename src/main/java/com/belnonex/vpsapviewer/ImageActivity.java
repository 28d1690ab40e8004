/*
 * Shows a block's image as an HTML page in a zoomable WebView, with the block name from the
 * launching intent as its title. The page itself is not carried in the intent: setImage takes it
 * from Globals.imageHtml, so that field must be set before this screen starts, or the WebView
 * stays blank. The WebViewClient keeps the default page handling and only adds log lines. The up
 * button finishes the activity and returns to the parent.
 */
package com.belnonex.vpsapviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

/**
 * DFM画像表示用Activityクラス
 */
public class ImageActivity extends AppCompatActivity
{
    /** クラスタグ(固定) */
    private static final String TAG = "ImageActivity";

    /** 画像表示用のWebView */
    private WebView mainView = null;

    /** このActivityで表示対象とする画像のURL */
    private String imageUrl = "";

    /**
     * 画面初期化処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);

        // レイアウトをセット
        setContentView(R.layout.activity_image);

        // ツールバーに独自ツールバーを適用
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar has to be installed as the support action bar first; until then
        // getSupportActionBar has nothing to return and the up button cannot be enabled.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // ナビゲーションボタンを表示する
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Activity間でやり取りされた情報の取得
        Intent intent = getIntent();
        this.imageUrl = intent.getStringExtra(Globals.EXTRA_NAME_IMAGE_VIEW_URL);
        String blockName = intent.getStringExtra(Globals.EXTRA_NAME_IMAGE_VIEW_BLOCK_NAME);
        setTitle(blockName); // ActionBarのタイトルに画像のブロック名を表示する

        // WebViewオブジェクトの取得
        mainView = findViewById(R.id.overlapImageView);
        if (mainView != null) {
            // ズームコントロールの表示を許可する
            mainView.getSettings().setBuiltInZoomControls(true);
            // 全体表示とワイドビューポートを有効にする
            mainView.getSettings().setLoadWithOverviewMode(true);
            // Wide viewport together with overview mode makes the page start zoomed out to fit the
            // screen width, and the built-in zoom controls then let the user zoom in.
            mainView.getSettings().setUseWideViewPort(true);

            //
            // ページ読み込み状況をログ出力するWebViewClient
            //
            mainView.setWebViewClient(new WebViewClient() {
                // Every callback calls super, so loading behaves as with a plain WebViewClient
                // apart from the log output.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "WebViewClient.onPageStarted");
                    super.onPageStarted(view, url, favicon);
                }
                @Override
                public void onPageFinished(WebView webView, String url) {
                    Log.d(TAG, "WebViewClient.onPageFinished");
                    super.onPageFinished(webView, url);
                }
                @Override
                public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                    Log.d(TAG, "WebViewClient.onReceivedError");
                    super.onReceivedError(webView, request, error);
                }
            });
        }

        // 画像データをセット
        setImage();

        Log.d(TAG, "onCreate end");
    }

    /**
     * デバイス回転時の構成変更を処理する
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // This is reached only if the manifest lists the matching configChanges; otherwise the
        // activity is recreated and onCreate reloads the page. The content size logged is from
        // before re-layout, hence "old", and it is -1 when the content root is missing.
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
                // Returning true consumes the home press, so the superclass does not handle it
                // again.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * フィールドに画像の情報を設定してコントロール上に設定する処理
     */
    private void setImage() {
        Globals g = Globals.getInstance();
        // With no HTML set, nothing is loaded and the view stays empty.
        if (g.imageHtml != null) {
            // loadData has no base URL, so relative links inside the HTML may not resolve. The page
            // goes in base64, so a '#' or '%' in it is not read as part of a URL.
            mainView.loadData(Base64.encodeToString(g.imageHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    "text/html; charset=utf-8", "base64");
        }
    }
}
