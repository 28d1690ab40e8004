/*
 * Fetches a snapshot list into SnapshotListData on a loader background thread through
 * SnapshotListFileLoader and caches the result for redelivery. onStartLoading delivers cached data
 * and, when nothing is cached, clears canceled and forces a load. onStopLoading asks the active
 * SnapshotListFileLoader to stop and sets canceled, so a loadInBackground that runs next returns
 * null. onReset stops and then empties the URL, cache and flag. deliverResult caches each result
 * it passes on and drops results after reset. When the result is null, errMessage holds the
 * reason.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.belnonex.vpsapviewer.importer.SnapshotListData;
import com.belnonex.vpsapviewer.importer.SnapshotListFileLoader;

/**
 *  スナップショットリストファイル取得ローダー
 */
class AsyncSnapshotListFileLoader extends AsyncTaskLoader<SnapshotListData>
{
    private static final String TAG = "AsyncSnapshotListFileLoader";

    /**
     * Read by the caller after a null result. It is only written on failure, so it can be stale
     * after a later success.
     */
    public String errMessage = "";

    private SnapshotListData snapshotListData = null;
    /**
     * Must be non-null by the time onStartLoading runs, because isEmpty is called on it there.
     */
    private String snapshotListUrl = null;
    /**
     * SnapshotListFileLoader of the latest load, kept so onStopLoading and the next load can stop
     * it.
     */
    private SnapshotListFileLoader loader = null;
    private boolean canceled = false;

    /**
     *  コンストラクタ
     *  @param  context         : コンテキスト
     *  @param  snapshotListUrl : スナップショットリストのURL
     */
    AsyncSnapshotListFileLoader(@NonNull final Context context, String snapshotListUrl)
    {
        super(context);
        Log.d(TAG, "AsyncSnapshotListFileLoader url=" + snapshotListUrl);
        this.snapshotListUrl = snapshotListUrl;

        // キャンセルフラグをリセット
        canceled = false;
    }

    /**
     *  ローダー本体処理
     *  @return データ
     */
    @Nullable
    @Override
    public SnapshotListData loadInBackground()
    {
        do
        {
            Log.d(TAG, "loadInBackground() start. loader=" + loader + ", canceled=" + canceled);

            // Once onStopLoading has run, this instance returns null until the next start or
            // onReset clears the flag.
            if (canceled)
            {
                // キャンセル済みなら結果なし
                Log.d(TAG, "loadInBackground() end.");
                return null;
            }

            // The previous SnapshotListFileLoader is asked to stop before the field is replaced.
            if (loader != null)
            {
                // すでにロード中なら停止
                loader.stop();
            }

            loader = new SnapshotListFileLoader(getContext().getResources());
            try
            {
                // Uri.encode escapes each character outside Globals.ALLOWED_URI_CHARS before the
                // URL reaches SnapshotListFileLoader.load.
                String url = Uri.encode(snapshotListUrl, Globals.ALLOWED_URI_CHARS);
                // If load throws, this assignment is skipped and snapshotListData keeps its
                // earlier value.
                snapshotListData = loader.load(url);
            } catch (VPSAPViewerException e)
            {
                e.printStackTrace();
            }
            // A null result copies the SnapshotListFileLoader's message for the caller.
            if (snapshotListData == null)
            {
                errMessage = loader.errMessage;
            }
        }
        while (false);

        Log.d(TAG, "loadInBackground() end.");

        return snapshotListData;
    }

    @Override
    protected void onStartLoading()
    {
        Log.d(TAG, "onStartLoading() start. url=" + snapshotListUrl + ", data=" + snapshotListData + ", takeContentChanged=" + takeContentChanged());
        do
        {
            // break leaves the do/while(false), so with an empty URL nothing is delivered or
            // loaded.
            if (snapshotListUrl.isEmpty())
            {
                break;
            }

            if (snapshotListData != null)
            {
                // すでにキャッシュデータがある場合
                // 配信
                deliverResult(snapshotListData);
            }
            // canceled must be cleared before forceLoad, or loadInBackground would return null
            // straight away.
            if (takeContentChanged() || snapshotListData == null)
            {
                // キャッシュデータがない場合（初回起動時）
                // ロードタスクを起動。停止で付いたキャンセル済みは外す。
                canceled = false;
                forceLoad();
            }
        }
        while (false);

        Log.d(TAG, "onStartLoading() end.");

        return;
    }

    /**
     *  ローダー動作を中止します
     */
    @Override
    protected void onStopLoading() {
        Log.d(TAG, "onStopLoading() start.");
        super.onStopLoading();

        // 読み込みを停止し、キャンセル済みにする。
        if (loader != null) loader.stop();
        // Set after the stop so a loadInBackground that has not begun yet returns null.
        canceled = true;

        Log.d(TAG, "onStopLoading() end.");
    }

    /**
     *  結果を配信します。
     *  @param  data    : 結果データ
     */
    @Override
    public void deliverResult(SnapshotListData data)
    {
        Log.d(TAG, String.format("deliverResult() isReset=%b", isReset()));
        // Results that arrive after reset are dropped without being cached.
        if (isReset())
        {
            return;
        }
        // Caching here lets onStartLoading redeliver without a new load.
        snapshotListData = data;
        super.deliverResult(data);
    }

    /**
     *  関連リソースを解放します
     */
    @Override
    protected void onReset()
    {
        Log.d(TAG, "onReset()");
        super.onReset();
        // Stops the running SnapshotListFileLoader. The canceled flag that onStopLoading sets is
        // cleared below.
        onStopLoading();

        // 当インスタンス
        snapshotListUrl = "";
        snapshotListData = null;
        canceled = false;
    }
}
