/*
 * Reads a snapshot information stream as UTF-8 text, parses it as a JSON object and fills a new
 * SnapshotListData, which getSnapshotListData returns. loadFile checks the volatile stop flag
 * after reading, after JSON parsing and after list parsing, and readInputStream checks it after
 * each line, so stop called from another thread ends loading early. Any failure marks the list
 * Failed and is rethrown as VPSAPViewerException with a localized message.
 */
package com.belnonex.vpsapviewer.importer;

import android.content.res.Resources;
import android.util.Log;

import com.belnonex.vpsapviewer.R;
import com.belnonex.vpsapviewer.VPSAPViewerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * スナップショット情報ファイルの読み込みを行います
 */
class SnapshotFormatImporter {
    /**
     * Log tag
     */
    private static final String TAG = "SnapshotFormatImporter";

    /**
     * Used only to look up the error message text when loadFile fails.
     */
    private Resources res = null;

    /**
     * スナップショット群データ
     */
    private SnapshotListData snapshotListData = new SnapshotListData();

    /**
     * ストップフラグ
     */
    private volatile boolean stopLoadingFlag = false;

    /**
     * Constructor
     * resはエラーメッセージの取得に使うリソース
     */
    public SnapshotFormatImporter(Resources pRes) {
    	Log.d(TAG,"SnapshotFormatImporter");
    	
        res = pRes;
    }

    /**
     * スナップショット情報ファイルを読み込む
     * @param in データ
     * @param url スナップショット情報ファイルのurl
     */
    public void loadFile(InputStream in, String url)
    throws VPSAPViewerException {
        Log.d(TAG, "loadFile: url=" + url);
        // ストップフラグを降ろす
        stopLoadingFlag = false;

        // スナップショットグループ情報の生成
        snapshotListData = new SnapshotListData();
        // 読み込み中に変更
        snapshotListData.status = SnapshotListData.SnapshotListStatus.Loading;

        try {
            String inputStr = readInputStream(in);
            // After a stop, loadFile returns with no exception and with status still Loading;
            // readInputStream returns null in that case, so this check also keeps null from
            // reaching the JSON parser.
            if (stopLoadingFlag) {
                return;
            }

            JSONObject jsonObj = new JSONObject(inputStr);
            if (stopLoadingFlag) {
                return;
            }

            snapshotListData.parse(jsonObj);
            if (stopLoadingFlag) {
                return;
            }

            // An empty snapshots array counts as Failed, but entries without a file are still
            // counted, so the list can be Loaded while single entries are Failed.
            if (snapshotListData.snapshots.size() > 0) {
                // スナップショットの読み込みを成功に変更
                snapshotListData.status = SnapshotListData.SnapshotListStatus.Loaded;
            } else {
                // スナップショットの読み込みを失敗に変更
                snapshotListData.status = SnapshotListData.SnapshotListStatus.Failed;
            }
        } catch (Exception e) {
            // This catches IOException, JSONException and anything else, so read errors reach the
            // caller as VPSAPViewerException rather than as IOException.
            snapshotListData.status = SnapshotListData.SnapshotListStatus.Failed;
            e.printStackTrace();
            // エラーメッセージの設定
            String err = String.format(res.getString(R.string.err_detail_501));
            Log.d(TAG,err);
            throw new VPSAPViewerException(err);
        }
    }

    /**
     * ファイルの読み込み処理を中止する
     */
    public void stop() {
        // ストップフラグを立てる
        stopLoadingFlag = true;
    }

    /**
     * スナップショットグループ情報を取得する
     * @return スナップショットグループ情報
     */
    public SnapshotListData getSnapshotListData() {
        return snapshotListData;
    }

    /**
     * データを読み込む
     */
    private String readInputStream(InputStream in)
    throws IOException {
        StringBuffer strBuff = new StringBuffer();
        // データの読み込みにかかる処理を開始する
        String line;
        try {
        	BufferedReader bis = new BufferedReader(new InputStreamReader(in, "UTF-8")); 
            // readLine drops the line breaks, so the lines are joined into one string; JSON allows
            // line breaks only as whitespace between tokens, so parsing is unaffected.
            while ((line = bis.readLine()) != null) {
                if(stopLoadingFlag){    // If the reading process is canceled,
                    break;              // the loop will jump out before completion.
                }
                strBuff.append(line);
            }
            // 読み込み処理を中止した場合,戻り値を空にして返す
            if (stopLoadingFlag) {
                return null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
        	// The caller's stream is closed in every case, including after a stop or an error.
        	in.close();     // data should be closed surely even after an exception
        }

        return strBuff.toString();
    }

}
