/*
 * Loads a model file into DFMData on a loader background thread, leaving the fetch and parse to
 * ModelFileLoader, and caches the result for redelivery. onStartLoading delivers any cached data
 * and clears canceled before it forces a load. onStopLoading stops the active ModelFileLoader and
 * sets canceled, and onReset stops and then empties the URL, cache and flag. dfmData is written by
 * both loadInBackground and deliverResult, which drops results once the loader is reset. When the
 * result is null, errMessage holds the ModelFileLoader's message.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.ModelFileLoader;

/**
 *  モデルファイルの読み込み用ローダー
 */
class AsyncModelFileLoader extends AsyncTaskLoader<DFMData>
{
    private static final String TAG = "AsyncModelFileLoader";

    /**
     * Public so the caller can learn why a null result came back. It is only written on failure,
     * so after a later success it can still hold an old message.
     */
    public String errMessage = "";

    private DFMData dfmData = null;
    private String url = "";
    /**
     * ModelFileLoader of the latest load, kept so onStopLoading and the next load can stop it.
     */
    private ModelFileLoader loader = null;
    private boolean canceled = false;
    /**
     * Passed unchanged to each new ModelFileLoader.
     */
    private int workBlockId = -1;

    public AsyncModelFileLoader(@NonNull final Context context, String url, int workBlockId)
    {
        super(context);
        Log.d(TAG, "AsyncModelFileLoader url=" + url);
        this.url = url;
        this.workBlockId = workBlockId;

        // リセット
        canceled = false;
    }

    @Nullable
    @Override
    public DFMData loadInBackground()
    {
        Log.d(TAG, "loadInBackground() start. loader=" + loader + ", canceled=" + canceled);

        do
        {
            // Once onStopLoading has run, this instance returns null until the next start or
            // onReset clears the flag.
            if (canceled)
            {
                // キャンセル済みなら結果なし
                Log.d(TAG, "loadInBackground() end.");
                return null;
            }

            // The previous ModelFileLoader is asked to stop before the field points at a new one.
            if (loader != null)
            {
                // すでにロード中なら停止
                loader.stop();
            }

            loader = new ModelFileLoader(getContext().getResources(), workBlockId);
            try
            {
                String encodedUrl = Uri.encode(url, Globals.ALLOWED_URI_CHARS);
                // If load throws, this assignment is skipped and dfmData keeps whatever value it
                // had before.
                dfmData = loader.load(encodedUrl);
            } catch (VPSAPViewerException e)
            {
                e.printStackTrace();
            }
            // A null result copies the ModelFileLoader's message for the caller.
            if (dfmData == null)
            {
                errMessage = loader.errMessage;
            }
        }
        while (false);

        Log.d(TAG, "loadInBackground() end.");

        return dfmData;
    }

    @Override
    protected void onStartLoading()
    {
        Log.d(TAG, "onStartLoading() start. url=" + url + ", dfmData=" + dfmData + ", takeContentChanged=" + takeContentChanged());
        do
        {
            if (url.isEmpty())
            {
                break;
            }

            if (dfmData != null)
            {
                // すでにキャッシュデータがある場合
                // 配信
                deliverResult(dfmData);
            }
            // This also runs after a failed load, which leaves dfmData null.
            if (takeContentChanged() || dfmData == null)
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
        // Set after stopping so a loadInBackground that has not begun returns null at once.
        canceled = true;

        Log.d(TAG, "onStopLoading() end.");
    }

    /**
     *  結果を配信します。
     *  @param  data    : 結果データ
     */
    @Override
    public void deliverResult(DFMData data)
    {
        Log.d(TAG, String.format("deliverResult() isReset=%b", isReset()));
        // After reset the result is neither cached nor passed on.
        if (isReset())
        {
            return;
        }
        // Caching here lets onStartLoading redeliver without a new load.
        dfmData = data;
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
        // onStopLoading stops the running ModelFileLoader and sets canceled, which the lines below
        // clear again.
        onStopLoading();

        // 当インスタンス
        url = "";
        dfmData = null;
        canceled = false;
    }
}
