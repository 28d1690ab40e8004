package com.belnonex.vpsapviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

/**
 * 外部のアプリケーションから起動される時に使用する画面表示クラス
 * Screen display class which is used when this application is launched from the outside.
 */
public class ExternalStartActivity extends AppCompatActivity {
    private static final String TAG = "ExternalStartActivity";
    /**
     * Compared case-insensitively against the launching URI's scheme.
     */
    private static final String SCHEME_VPS = "vps-viewer";
    private static final String PARAM_NAME_PATH = "path";

    private AlertDialog mMessageDialog = null;

    /**
     * オーバーライド: 外部からのIntent指定処理
     * Override: Intent specification process from the external
     * @param intent レシーブIntentオブジェクト　Receive Intent object
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // Only onCreate reads the intent, so a later intent is stored here but not acted on.
        super.onNewIntent(intent);
        // 新しいIntentを現在のIntentとして保持する
        // Keep the new Intent as the current one
        setIntent(intent);
    }

    /**
     * オーバーライド: 生成    Override: Generate
     * @param savedInstanceState セーブインスタンスステート Save Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_start);

        // ツールバーに表示されるテキストを変更
        // Change the texts displayed in the tool bar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
        }

        // Two launch forms: a vps-viewer URI passes its path query parameter, and any other URI
        // passes its whole string as the path.
        Uri uri = getIntent().getData();
        if(SCHEME_VPS.equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getQueryParameter(PARAM_NAME_PATH);
            // A missing or empty path shows an error that finishes the activity on OK or cancel.
            // The return keeps startContents from running.
            if(path == null || path.length() <= 0) {
                String title = getString(R.string.err_title_1);
                String message = getString(R.string.err_detail_1);
                showMessage(title, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                return;
            }
            startContents(path);
        } else {
            String path = uri.toString();
            startContents(path);
        }
    }

    /**
     * オーバーライド: ポーズ処理
     * Override: Pause the processing
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // This activity never survives leaving the foreground.
        super.onPause();
        // ポーズ時に自分自身を終了する
        // Finish itself when paused
        finish();
    }

    /**
     * オーバーライド: Activity終了処理　Override: Finish the Activity
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // 表示中のメッセージダイアログをキャンセルして閉じる
        if(mMessageDialog != null) {
            // cancel() also runs the cancel listener given to showMessage.
            mMessageDialog.cancel();
            mMessageDialog = null;
        }
    }

    /**
     * メインコンテンツスタート実行　Run the main content start
     * @param path コンテンツのパス Content path
     */
    private void startContents(String path) {
        Log.d(TAG, "startContents");
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives the path under the extra key contentPath.
        intent.putExtra(Globals.EXTRA_NAME_CONTENT_PATH, path);
        // 後のsetFlagsで上書きされるため、最終的にはFLAG_ACTIVITY_CLEAR_TOPのみ有効
        // The second setFlags overwrites the first, so only FLAG_ACTIVITY_CLEAR_TOP remains
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished so this activity does not stay in the back stack behind MainActivity.
        finish();
    }

    /**
     * エラー用メッセージボックス表示
     * Display message box for error
     * @param title title string to display
     * @param message message string to display
     * @param positiveListener listener for "OK" button selection process
     * @param cancelListener listener for cancel process
     */
    private void showMessage(String title, String message,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setOnCancelListener(cancelListener);
        builder.setPositiveButton(R.string.common_ok, positiveListener);
        // Kept so onDestroy can close it.
        mMessageDialog = builder.create();
        mMessageDialog.show();
    }

}
