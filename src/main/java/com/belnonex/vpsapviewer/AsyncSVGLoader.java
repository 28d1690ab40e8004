/*
 * Downloads a text document from a URL on a loader background thread and returns it as one String,
 * cached in svgData for redelivery. loadInBackground percent-encodes the URL, reads the body line
 * by line, strips a leading byte-order mark and rejoins the lines with '\n'. onStartLoading
 * delivers cached text and starts a load when there is none. An empty string means both not loaded
 * and failed, so an empty or failed download is fetched again on the next start.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 *  SVGsource読み込み用ローダー
 *
 */
class AsyncSVGLoader extends AsyncTaskLoader<String>
{
    private static final String TAG = "AsyncSVGLoader";
    private String url = "";
    /**
     * Empty means there is no text yet. Only loadInBackground sets it.
     */
    private String svgData = "";

    public AsyncSVGLoader(@NonNull final Context context, String url)
    {
        super(context);
        Log.d(TAG, "AsyncSVGLoader url=" + url);
        this.url = url;
    }

    @Nullable
    @Override
    public String loadInBackground()
    {
        Log.d(TAG, "loadInBackground() start.");

        // Uri.encode escapes each character outside Globals.ALLOWED_URI_CHARS.
        String encodedUrl = Uri.encode(url, Globals.ALLOWED_URI_CHARS);

        InputStream input = null;
        URLConnection connection;

        // Reset first so an IOException returns empty text rather than the previous download.
        svgData = "";

        try
        {
            connection = new URL(encodedUrl).openConnection();
            connection.connect();

            input = connection.getInputStream();
            // No charset is given, so the bytes are decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            int lineCount = 0;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so each line gets its break back.
            while ((line = reader.readLine()) != null)
            {
                // 先頭行のBOMを除去
                if ((lineCount == 0) && !line.isEmpty() && (line.charAt(0) == '\uFEFF'))
                {
                    line = line.substring(1, line.length());
                }

                sb.append(line);
                sb.append('\n');
                lineCount++;
            }
            // A body without a final newline still gains one: "a\nb" comes back as "a\nb\n".
            svgData = sb.toString();
        }
        catch (IOException e)
        {
            // The error is only printed, so the method returns the empty string set above.
            e.printStackTrace();
        }
        finally
        {
            if (input != null)
            {
                try
                { input.close(); }
                catch (IOException ignored)
                { }
            }
        }
        Log.d(TAG, "loadInBackground() end.");

        return svgData;
    }

    @Override
    protected void onStartLoading()
    {
        Log.d(TAG, "onStartLoading() start. url=" + url + ", takeContentChanged=" + takeContentChanged());
        do
        {
            if (url.isEmpty())
            {
                // break leaves the do/while(false), so with no URL nothing is delivered or loaded.
                break;
            }

            // Non-empty text counts as cached and is delivered before any reload.
            if (!svgData.isEmpty())
            {
                // すでにキャッシュデータがある場合は配信。
                deliverResult(svgData);
            }
            // Empty text, which includes a failed or empty download, starts a new load.
            if (takeContentChanged() || svgData.isEmpty())
            {
                // キャッシュデータがない場合（初回起動時）は、ロードタスクを起動。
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
        Log.d(TAG, "onStopLoading() end.");
    }
}
