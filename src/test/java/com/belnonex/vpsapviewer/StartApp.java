package com.belnonex.vpsapviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric, its host here: `mvn -B test -Dtest=StartApp [-Dcontent=PATH_OR_URL]`.
 * With content it is opened through ExternalStartActivity as another app would, else MainActivity
 * starts as from the home screen. Prints the title and the document's URL and saves a screenshot
 * of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String content = System.getProperty("content", "");
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!content.isEmpty()) {
            // This is the same link another app would send. Uri.encode keeps spaces, '?' and '&'
            // in the path from breaking the query.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("vps-viewer://open?path=" + Uri.encode(content)));
            Robolectric.buildActivity(ExternalStartActivity.class, view).setup();
            // Robolectric only records the MainActivity intent that ExternalStartActivity sent, so
            // it is started by hand below.
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView));
        // The title and last URL are read only after the document reaches the WebView.
        TestSupport.waitUntil(() -> webView.getLastLoadDataWithBaseURL() != null);

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Document: " + Globals.getInstance().userDefaults.getLastSvgUrl());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
