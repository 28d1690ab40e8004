package com.belnonex.vpsapviewer.importer;

import android.graphics.Bitmap;
import android.util.Log;

import com.belnonex.vpsapviewer.Globals;

import org.json.JSONObject;

public class SnapshotData extends AbstractSnapshotData {
    /**
     * Log tag
     */
    private static final String TAG = "SnapshotData";

    /**
     * @enum SnapshotStatus
     * Representation of the snapshot status.
     *
     *   NoLoad  :not loaded
     *   Loading :loading now
     *   Loaded  :load is complete
     *   Failed  :load failed
     */
    public enum SnapshotStatus {
        /**
         * The string passed to each constant is not stored, so it cannot be read back.
         */
        NoLoad("noLoad"),
        Loading("loading"),
        Loaded("loaded"),
        Failed("failed");
        // enum constructor
        private SnapshotStatus(String st) {
        	/// @ToDo: st is not set to any field!
        }
    }

    /**
     * Constants for JSON.
     * The following constants are used to identify images from JSON data,
     * where they are stored.
     */
    private final String KEY_SNAPSHOT_FILE = "file";
    private final String KEY_SNAPSHOT_TITLE = "title";
    private final String KEY_SNAPSHOT_COMMENT = "comment";

    /**
     * Field (var) declaration.
     * ID string.
     * The ID string is the text format representation of the array-index of
     * the snapshot information. It becomes a unique identifier.
     */
    public String id = "";

    /**
     * Snapshot file path.
     * The path where the image file is saved. It is to be a relative URL from
     * the root, where the absolute path is generated, adding a root path.
     */
    public String file = "";

    /**
     * Title for display.
     */
    public String title = "";

    /**
     * Description for display.
     */
    public String comment = "";

    /**
     * Absolute path to the full size image file URL accessed.
     */
    public String url = "";

     /**
     * Bitmap of the full size image.
     */
    public Bitmap image = null;

    /**
     * Bitmap of the thumbnail size image.
     */
    public Bitmap thumbImage = null;

    /**
     * The load status of the snapshot.
     * Each stored value indicates the current status of the loading of the image (or the bitmap).
     */
    public SnapshotStatus status = SnapshotStatus.NoLoad;

    /**
     * The display status of the full size image.
     */
    public boolean show = false;

    /**
     * 引数無しコンストラクタ.
     */
    public SnapshotData() {}

    /**
     * JSONObjectをもとにデータを作るコンストラクタ
     */
    public SnapshotData(JSONObject jo) {
        // A missing or empty file key marks the snapshot Failed and leaves url, title and comment
        // empty.
        this();
        parse(jo);
    }

    /**
     * データを解放する
     */
    public void removeData() {
        // A bitmap that is shown is kept, yet status still becomes NoLoad below.
        if (image != null && show == false) {
            if (image.isRecycled() == false) {
                image.recycle();
            }
            image = null;
        }

        if (thumbImage != null && show == false) {
            if (thumbImage.isRecycled() == false) {
                thumbImage.recycle();
            }
            thumbImage = null;
        }
        // 読み込み状態を未読み込みに変更する。
        status = SnapshotStatus.NoLoad;
    }

    public void printDump() {
        Log.d(TAG,String.format("SnapshotInfo: file=%s title=%s comment=%s url=%s status=%s", file, title, comment, url, status));

    }

    /**
     * JSONの解析とデータの設定.
     */
    private void parse(JSONObject jo) {
        file = getJSONString(jo, KEY_SNAPSHOT_FILE, "");
        if (file.length() == 0) {
            image = null;
            // 画像の読み込みを失敗に変える
            status = SnapshotStatus.Failed;
            return;
        }
        // urlを設定する
        url = String.format("%s%s", Globals.getInstance().baseUrl, file);

        // titleを設定する
        title = getJSONString(jo, KEY_SNAPSHOT_TITLE, "");
        // commentを設定する
        comment = getJSONString(jo, KEY_SNAPSHOT_COMMENT, "");
    }

}
