/*
 * Acts as the app's Application object, holding constants shared across screens plus mutable state
 * that activities read through getInstance. onCreate stores this instance in a static field, works
 * out the internal and external storage paths, wraps the default SharedPreferences in a
 * UserDefaults, and loads the URL list. If that list is empty, it seeds the sample URLs. Image and
 * model data are passed between screens through the imageHtml and dfmData fields instead of
 * intents, so they must be set before ImageActivity or ModelActivity is opened.
 */
package com.belnonex.vpsapviewer;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.SnapshotListData;

import java.util.HashMap;
import java.util.Map;

/**
 * アプリケーション共通情報を保持するグローバルクラス
 */
public class Globals extends Application
{
    /** クラスタグ(固定) */
    private static final String TAG = "Globals";

    /** 外部ストレージ上のファイル保存用ディレクトリ */
    private static final String DEFAULT_STORAGE_PATH_SUB_DIR = "VPSAPViewer/Documents";

    /** サンプルデータとしてアプリに登録するファイル名 */
    public static final String SAMPLE_ZIP_FILE = "SVGDemoData.zip";

    /** サンプルとしてアプリに登録するディレクトリ名 */
    public static final String SAMPLE_DIR = "SVGDemoData";

    /** サンプルデータとしてアプリに登録するファイルのIDとファイルパスのリスト */
    public static final Map<String, String> SAMPLE_DATA_LIST = new HashMap<String, String>() {
        {
            // The only sample entry, keyed by the same id as DEFAULT_FILE_NAME; its path starts
            // with SAMPLE_DIR.
            put("sample", "SVGDemoData/sample/sample/sample.svg");
        }
    };

    /** 許可するURI文字列(URLの入力チェック用) */
    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /** 三次元モデル表示の背景色として初期値で適用する色コード */
    public static final String DEFAULT_BG_COLOR_STR = "FFFFFF";

    /** Activity間通信用のパラメータ名*/
    public static final String EXTRA_NAME_URL_LIST_SELECTED_URL   = "selectedUrl";
    /**
     * Several keys share the values "url" and "blockName". Each shown activity reads only its own
     * pair, so the shared values do not clash within one intent.
     */
    public static final String EXTRA_NAME_URL_DETAIL_URL          = "url";
    public static final String EXTRA_NAME_URL_DETAIL_DATE         = "date";
    public static final String EXTRA_NAME_URL_DETAIL_BEFORE_NAME  = "beforeName";
    public static final String EXTRA_NAME_URL_DETAIL_AFTER_NAME   = "afterName";
    public static final String EXTRA_NAME_IMAGE_VIEW_URL          = "url";
    public static final String EXTRA_NAME_IMAGE_VIEW_BLOCK_NAME   = "blockName";
    public static final String EXTRA_NAME_VIDEO_VIEW_URL          = "url";
    public static final String EXTRA_NAME_VIDEO_VIEW_BLOCK_NAME   = "blockName";
    public static final String EXTRA_NAME_MODEL_VIEW_URL          = "url";
    public static final String EXTRA_NAME_MODEL_VIEW_BLOCK_NAME   = "blockName";
    public static final String EXTRA_NAME_SNAPSHOT_VIEW_BLOCK_NAME= "blockName";
    public static final String EXTRA_NAME_SNAPSHOT_VIEW_STYLE     = "style";
    public static final String EXTRA_NAME_CONTENT_PATH            = "contentPath";

    /** Activity区別用のリクエストコード */
    public static final int REQ_CODE_URL_LIST           = 1;
    /**
     * The values 1 to 7 are all distinct, so a returning result can be matched to the activity
     * that produced it.
     */
    public static final int REQ_CODE_URL_DETAIL         = 2;
    public static final int REQ_CODE_SETTINGS           = 3;
    public static final int REQ_CODE_IMAGE_VIEW         = 4;
    public static final int REQ_CODE_VIDEO_VIEW         = 5;
    public static final int REQ_CODE_MODEL_VIEW         = 6;
    public static final int REQ_CODE_SNAPSHOT_VIEW      = 7;

    /** 表示ファイル名のデフォルト値 */
    public static final String DEFAULT_FILE_NAME        = "sample";

    /**
     * 表示ファイルの読み込み方法に関するパラメータ
     */
    public static final boolean DEFAULT_LOAD_ALL_FIRST_IN_PARTS = false;

    /**
     * アウトライン表示の有無に関するパラメータ
     */
    public static final boolean DEFAULT_OUTLINE_VIEW_ENABLED_IN_MOVING = true;
    public static final boolean DEFAULT_OUTLINE_VIEW_ENABLED_IN_STOPPING = true;
    /**
     * Each default lies within its maximum: 0.1 is at most 0.5 while moving, and 0.02 is at most
     * 0.1 while stopped.
     */
    public static final float   DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_MOVING = 0.1f;
    public static final float   DEFAULT_OUTLINE_VIEW_THRESHOLD_IN_STOPPING = 0.02f;
    public static final float   MAX_OUTLINE_VIEW_THRESHOLD_IN_MOVING = 0.5f;
    public static final float   MAX_OUTLINE_VIEW_THRESHOLD_IN_STOPPING = 0.1f;

    //
    // クラス共通のインスタンス
    //
    public String appDataPath = "";
    /**
     * Both paths stay empty until onCreate fills them in.
     */
    public String defaultStoragePath = "";
    public UserDefaults userDefaults = null;
    public UrlList urlList = null;
    public String baseUrl = null;

    /**
     * These are null until some screen sets them. ImageActivity reads imageHtml and ModelActivity
     * reads dfmData, each once in onCreate, so a later change does not update a screen that is
     * already open.
     */
    public String imageHtml = null;
    public DFMData dfmData = null;
    public SnapshotListData snapshotListData = null;

    // Float型に関するパラメータ
    public static final float  FLT_EPSILON = 1.192092896e-07f;
    // Double型に関するパラメータ
    public static final double DBL_EPSILON = 2.2204460492503131e-16;

    /** クラスの単一インスタンス(シングルトンパターン) */
    private static Globals sInstance;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate start");

        //
        // クラス共通のインスタンスの初期化
        //
        super.onCreate();
        // getInstance returns null until this line has run.
        sInstance = this;
        appDataPath = getFilesDir().getPath();
        // For example, if the external storage root is "/storage/emulated/0", this gives
        // "/storage/emulated/0/VPSAPViewer/Documents".
        defaultStoragePath = String.format("%s/%s",
                                                Environment.getExternalStorageDirectory().getPath(),
                                                DEFAULT_STORAGE_PATH_SUB_DIR);

        // 共通設定データ
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        userDefaults = new UserDefaults(sp);

        // URLリスト管理データ
        urlList = new UrlList();
        urlList.loadFromUserDefaults();
        // The list is saved only when inserting the samples reports success; otherwise it stays
        // empty and nothing is written.
        if (urlList.getCount() == 0) {
            // リストが空の時 → サンプルURLを挿入
            if (urlList.insertSampleUrlsToFirst()) {
                urlList.saveToUserDefaults(true, true, true);
            }
        }

        Log.d(TAG, "onCreate end");
    }

    /** クラスの単一インスタンスを取得する */
    public static synchronized Globals getInstance() { return sInstance; }

    /** サンプルURLの名前のための共通プレフィックスを取得する */
    public String getSampleNamePrefix() { return getString(R.string.common_sample); }

    public void setBaseUrl(String url)
    {
        if (url != null) {
            int lastIndex = url.lastIndexOf("/");
            if (lastIndex != -1) {
                this.baseUrl = url.substring(0, lastIndex+1);
            }
        }
    }
}
