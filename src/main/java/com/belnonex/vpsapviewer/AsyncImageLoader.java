/*
 * Downloads the bytes at a URL on a loader background thread and keeps them in imageBuff for
 * redelivery. onStartLoading hands back any cached bytes and starts loadInBackground when nothing
 * is cached. loadInBackground percent-encodes the URL, reads the whole response into memory and
 * stores it in imageBuff, the state both methods share. A failed read is only printed, so the
 * result is null and the next start loads again.
 */
package com.belnonex.vpsapviewer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *  画像の読み込み用ローダー
 *
 */
class AsyncImageLoader extends AsyncTaskLoader<byte[]>
{
    private static final String TAG = "AsyncImageLoader";
    private String url = "";
    /**
     * Last downloaded bytes. Null before the first load, during a load or after a failed one,
     * which makes onStartLoading start a new load.
     */
    private byte[] imageBuff = null;

    public AsyncImageLoader(@NonNull final Context context, String url)
    {
        super(context);
        Log.d(TAG, "AsyncImageLoader url=" + url);
        this.url = url;
    }

    @Nullable
    @Override
    public byte[] loadInBackground()
    {
        Log.d(TAG, "loadInBackground() start.");

        // Uri.encode escapes each character outside Globals.ALLOWED_URI_CHARS, so a URL separator
        // missing from that set would be escaped too.
        String encodedUrl = Uri.encode(url, Globals.ALLOWED_URI_CHARS);

        InputStream input = null;
        URLConnection connection;

        int readSize = 0;
        int totalReadSize = 0;

        // Cleared first so a failed read returns null rather than the previous image.
        imageBuff = null;

        try
        {
            connection = new URL(encodedUrl).openConnection();
            connection.connect();

            // getContentLength gives -1 when the response has no length header; it only sizes the
            // output buffer.
            final int fileSize = connection.getContentLength();

            input = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input, 1024000);

            // Initial capacity is the declared length capped at 1024000, or 1024 when it is
            // unknown: 5000 gives 5000, 3000000 gives 1024000 and -1 gives 1024. The stream grows
            // past this as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(fileSize > 0 ? Math.min(fileSize, 1024000) : 1024);
            byte[] readBuff = new byte[8192];

            // Copies 8192-byte chunks until read reports end of stream with -1.
            while ((readSize = bis.read(readBuff, 0, readBuff.length)) > 0)
            {
                out.write(readBuff, 0, readSize);
                totalReadSize += readSize;
            }

            imageBuff = out.toByteArray();
        }
        catch (IOException e)
        {
            // The error is only printed, so the method returns the null set above.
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

        return imageBuff;
    }

    @Override
    protected void onStartLoading()
    {
        Log.d(TAG, "onStartLoading() start. url=" + url + ", takeContentChanged=" + takeContentChanged());
        do
        {
            // With no URL nothing is delivered or loaded; the do/while(false) lets break jump to
            // the end.
            if (url.isEmpty())
            {
                break;
            }

            if (imageBuff != null)
            {
                // すでにキャッシュデータがある場合は配信。
                deliverResult(imageBuff);
            }
            // A load also runs whenever nothing is cached, so an earlier failure is retried on
            // each start.
            if (takeContentChanged() || imageBuff == null)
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
