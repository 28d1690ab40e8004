/*
 * Holds the snapshot list of one work block parsed from JSON: the block name plus one SnapshotData
 * for each entry of the snapshots array, with the array index as its id. parse rebuilds the list
 * and drives the static progress dialog in MainActivity, so that dialog must exist before parsing.
 * removeData releases the data of every entry. removeSnapshot releases only entries outside a
 * window of 50 on each side of an index, and it cancels their running AsyncTasks, looked up by the
 * same ids.
 */
package com.belnonex.vpsapviewer.importer;

import android.os.AsyncTask;
import android.util.Log;

import com.belnonex.vpsapviewer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotListData extends AbstractSnapshotData {
    /**
     * Log tag
     */
    private static final String TAG = "SnapshotListData";

    /**
     * @enum SnapshotListStatus
     * Representation of the snapshot status.
     *
     *   NoLoad  :not loaded
     *   Loading :loading now
     *   Loaded  :load is complete
     *   Failed  :load failed
     */
    public enum SnapshotListStatus {
    	// List of constants..
        NoLoad("noLoad"),
        Loading("loading"),
        Loaded("loaded"),
        Failed("failed");
        // enum constructor
        private SnapshotListStatus(String st) {
        	/// @ToDo: st is not set to any field!
        }
    }

    /**
     * JSONのシンボル
     */
    private final String KEY_SNAPSHOT_NAME = "name";
    private final String KEY_SNAPSHOT_LIST = "snapshots";

    /**
     * 最大スナップショット数
     */
    private final int MAX_SNAPSHOT = 50;

    /**
     * 作業ブロック名
     */
    public String blockName = "";

    /**
     * 保存されたスナップショット群
     */
    public ArrayList<SnapshotData> snapshots = new ArrayList<SnapshotData>();

    /**
     * スナップショットグループの読み込み状態
     */
    public SnapshotListStatus status = SnapshotListStatus.NoLoad;

    /**
     * コンストラクタ.
     */
    public SnapshotListData() {}

    /**
     * コンストラクタ.
     * JSONからデータを生成する
     */
    public SnapshotListData(JSONObject jo)
    throws JSONException {
        this();
        parse(jo);
    }

    /**
     * JSONの解析とデータの設定
     * @param jo 解析対象のJSON
     * @throws JSONException
     */
    public void parse(JSONObject jo)
    throws JSONException {
        // 作業ブロック名の設置
        blockName = getJSONString(jo, KEY_SNAPSHOT_NAME, "");
        // スナップショットの列を初期化しスナップショット情報を設定する
        snapshots = new ArrayList<SnapshotData>();
        // getJSONArray throws JSONException when the key is missing or does not hold an array,
        // which aborts parsing and leaves the list empty.
        JSONArray entries = jo.getJSONArray(KEY_SNAPSHOT_LIST);
        // Set the progress maximum to the number of entries.
        MainActivity.progressDialog.setMax( entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject sJo = entries.getJSONObject(i);
            // スナップショットを生成
            SnapshotData scd = new SnapshotData(sJo);
            // removeSnapshot finds each entry's task in asyncMap by this id.
            scd.id = String.format("%d", i);
            snapshots.add(scd);
            // Show the progress rate.
            MainActivity.progressDialog.setProgress(i+1);
        }
    }

    /**
     * ワークブロック名を取得する
     */
    public String getWorkBlockName() {
        return this.blockName;
    }

    /**
     * スナップショットグループ情報に格納されているデータを解放する
     */
    public void removeData() {
        // 作業ブロック名を空にする
        blockName = "";
        // The entries stay in the list; only their bitmaps are released and their status reset,
        // and a bitmap whose show flag is set is kept.
        if (snapshots != null) {
            for (SnapshotData scd : snapshots) {
                scd.removeData();
            }
        }
        // status(読み込み状態)も初期値に戻す
        status = SnapshotListStatus.NoLoad;
    }

    public void printDump() {
        // snapshots is never null here because each path that sets it creates a new list.
        Log.d(TAG,String.format("SnapshotInfo: name=%s snapshots(count)=%d status=%s", blockName, snapshots.size(), status));
        for (SnapshotData scd : snapshots) {
            scd.printDump();
        }

    }

    /**
     * 指定インデックスの前後の範囲外にあるスナップショット情報のデータを解放する
     * （読み込み中の情報がある場合、読み込み操作を終了する）
     * @param index 中心のインデックス
     * @param asyncMap 非同期処理を行うオブジェクト群
     */
    public void removeSnapshot(int index, HashMap<String, AsyncTask> asyncMap) {
        // スナップショットが存在しない場合は終了する
        if (snapshots == null || snapshots.size() == 0) {
            return;
        }

        // 保持対象の下限インデックス
        final int lowIndex = (index - MAX_SNAPSHOT) < 0 ? 0 : index - MAX_SNAPSHOT;
        // 保持対象の上限インデックス
        final int highIndex = (index + MAX_SNAPSHOT) > (snapshots.size() - 1) ? (snapshots.size() - 1) : (index + MAX_SNAPSHOT);
        // The kept window runs from lowIndex to highIndex, both included. Example: index 10 with
        // 200 entries gives lowIndex 0 and highIndex 60, so entries 61 to 199 are released; index
        // 300 gives lowIndex 250, which is above highIndex 199, so every entry is released.
        for (int i = 0; i < snapshots.size(); i++) {
            if (i < lowIndex || highIndex < i) {
                // asyncMap must not be null once any entry lies outside the window.
                SnapshotData tmp = snapshots.get(i);
                if (tmp != null) {
                    tmp.removeData();
                    // asyncMapから該当するIDのAsyncTaskオブジェクトを取得する
                    AsyncTask task = asyncMap.get(tmp.id);
                    // 処理中であれば、停止させる
                    if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // Only tasks in the RUNNING state are cancelled; passing true also
                        // interrupts the task's thread.
                        task.cancel(true);
                    }
                }
            }
        }
    }
}
