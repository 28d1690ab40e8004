/*
 * Covers a first start, starts from other apps, opening documents and links, the saved URL list
 * and unzipping. The static startMain and shownDocument helpers are also used by ScreensTest. They
 * read what MainActivity last passed to its WebView's loadDataWithBaseURL, since the app loads
 * documents in the background and hands the result to the view. Tests share the Globals singleton,
 * so counts in urlList depend on what each test has added on top of the sample entry.
 */
package com.belnonex.vpsapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start, external start and opening a document (jobs 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The whole text, newline included, is compared to what the WebView receives, so the document
     * must reach the view unchanged.
     */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\"\nwidth=\"10\" height=\"10\"><text>Step</text></svg>\n";

    /** Starts MainActivity with the intent and waits until its document is loaded. */
    static MainActivity startMain(Intent intent) {
        // setup runs the activity through create, start and resume; the document itself arrives
        // later from the background load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> shownDocument(activity) != null);
        return activity;
    }

    static ShadowWebView.LoadDataWithBaseURL shownDocument(MainActivity activity) {
        // Null until the activity has passed a document to its WebView.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void firstStartListsTheSampleAndShowsIt() {
        Globals g = Globals.getInstance();
        // On a first start the list holds only the sample, and its file already exists on disk.
        assertEquals(1, g.urlList.getCount());
        UrlInfo sample = g.urlList.getUrlInfo(0);
        assertEquals("Sample: sample", sample.name);
        assertTrue(new File(sample.url).isFile());

        MainActivity activity = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ShadowWebView.LoadDataWithBaseURL shown = shownDocument(activity);
        assertTrue(shown.data.contains("<svg"));
        // The sample's base URL is its folder with a trailing slash.
        assertEquals("file://" + new File(sample.url).getParent() + "/", shown.baseUrl);
        assertEquals("Sample: sample", activity.getTitle().toString());
        assertEquals(Utility.getVersionBuild(), g.userDefaults.getVersionBuild());
    }

    @Test
    public void externalStartWithAPathShowsThatDocumentAndRemembersIt() throws Exception {
        File doc = temp.newFile("assembly step.svg");
        Files.write(doc.toPath(), SVG.getBytes(StandardCharsets.UTF_8));
        // The path holds a space, so it is encoded into the path query parameter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("vps-viewer://open?path=" + Uri.encode(doc.getPath())));
        ExternalStartActivity external = Robolectric.buildActivity(ExternalStartActivity.class, view).setup().get();
        Intent started = shadowOf(external).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // ExternalStartActivity decodes the parameter, hands the plain path to MainActivity and
        // finishes.
        assertEquals(doc.getPath(), started.getStringExtra(Globals.EXTRA_NAME_CONTENT_PATH));
        assertTrue(external.isFinishing());

        MainActivity activity = startMain(started);
        assertEquals(SVG, shownDocument(activity).data);
        assertEquals("assembly step", activity.getTitle().toString());

        // Remembered as the last document and listed after the sample; a new start shows it again.
        Globals g = Globals.getInstance();
        assertEquals(doc.getPath(), g.userDefaults.getLastSvgUrl());
        // Two entries: the sample first, then the new document.
        assertEquals(2, g.urlList.getCount());
        assertEquals(doc.getPath(), g.urlList.getUrlInfo(1).url);
        // A start without a document reopens the last one remembered in userDefaults.
        MainActivity again = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("assembly step", again.getTitle().toString());

        // A link arrives escaped; the document it opens is titled and listed under its plain path,
        // the same single entry that an external start of that file makes.
        File linked = new File(temp.newFolder("sub"), "Second Step.svg");
        Files.write(linked.toPath(), SVG.getBytes(StandardCharsets.UTF_8));
        WebView webView = again.findViewById(R.id.webView);
        // True means the app handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "file://" + doc.getParent() + "/sub/Second%20Step.svg?blockName=Next"));
        // The title comes from the decoded file name, and the query is dropped.
        TestSupport.waitUntil(() -> "Second Step".equals(again.getTitle().toString()));
        // The last document is stored as the plain path, without the scheme, the %20 escape or the
        // query.
        assertEquals(linked.getPath(), g.userDefaults.getLastSvgUrl());
        startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Globals.EXTRA_NAME_CONTENT_PATH, linked.getPath()));
        // Three entries: sample, first document and linked document. Opening the linked file by
        // path found its existing entry and added none.
        assertEquals(3, g.urlList.getCount());
        assertEquals(linked.getPath(), g.urlList.getUrlInfo(2).url);
    }

    @Test
    public void externalStartTakesAnyOtherUriWhole() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/doc.svg?a=1"));
        ExternalStartActivity external = Robolectric.buildActivity(ExternalStartActivity.class, view).setup().get();
        Intent started = shadowOf(external).getNextStartedActivity();
        // A URI without the app's own scheme is passed on whole, query included.
        assertEquals("https://example.org/doc.svg?a=1", started.getStringExtra(Globals.EXTRA_NAME_CONTENT_PATH));
    }

    @Test
    public void externalStartWithoutAPathShowsTheErrorAndFinishes() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("vps-viewer://open"));
        // Only create is run, so the error dialog is shown before the activity could finish.
        ActivityController<ExternalStartActivity> controller = Robolectric.buildActivity(ExternalStartActivity.class, view).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        Globals g = Globals.getInstance();
        assertEquals(g.getString(R.string.err_detail_1), shadowOf(dialog).getMessage().toString());
        // The activity waits for the user: it does not finish while the dialog is up.
        assertFalse(controller.get().isFinishing());
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is true at once, so this call only runs the main looper to deliver the
        // click.
        TestSupport.waitUntil(() -> true);
        assertTrue(controller.get().isFinishing());
        // Nothing was started: a missing path opens no document.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void theUrlListSurvivesARestartWithShortenedPaths() throws Exception {
        Globals g = Globals.getInstance();
        File doc = temp.newFile("doc.svg");
        g.urlList.addUrl("file://" + doc.getPath(), new java.util.Date(1000));
        g.urlList.setName(doc.getPath(), "Renamed");
        g.urlList.saveToUserDefaults(true, true, true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(g);
        String stored = sp.getString(g.getString(R.string.pref_key_url_list), "");
        // The saved text holds the sample's path in its shortened form, with [AppDataPath] at its
        // start.
        assertTrue(stored, stored.contains("[AppDataPath]/SVGDemoData/sample/sample/sample.svg"));

        UrlList restarted = new UrlList();
        restarted.loadFromUserDefaults();
        // Two entries: the sample and the added document.
        assertEquals(2, restarted.getCount());
        assertEquals(g.urlList.getUrlInfo(0).url, restarted.getUrlInfo(0).url);
        UrlInfo info = restarted.getUrlInfo(restarted.getIndex(doc.getPath()));
        assertEquals("Renamed", info.name);
        // The date is kept to the millisecond, 1000 as it was set.
        assertEquals(1000, info.date.getTime());
        // The sample is not inserted again when the list is not empty.
        assertFalse(restarted.insertSampleUrlsToFirst());
    }

    @Test
    public void unzipRefusesAnEntryThatPointsOutsideItsFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The first entry's name climbs out of the target folder with "../".
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("dir/"));
            zip.putNextEntry(new ZipEntry("dir/good.txt"));
            zip.write(2);
        }
        File toDir = temp.newFolder("to");
        Utility.unzip(new ByteArrayInputStream(bytes.toByteArray()), toDir, Globals.getInstance().getResources());
        assertTrue(new File(toDir, "dir/good.txt").isFile());
        // The nested file is written under the target folder, while the climbing entry leaves
        // nothing beside it.
        assertFalse(new File(toDir.getParentFile(), "evil.txt").exists());

        File missing = new File(toDir, "missing");
        try {
            // Unzipping into a folder that does not exist fails with the folder's path in the
            // message.
            Utility.unzip(new ByteArrayInputStream(bytes.toByteArray()), missing, Globals.getInstance().getResources());
            throw new AssertionError("unzip into a missing folder must fail");
        } catch (VPSAPViewerException e) {
            assertTrue(e.getMessage().contains(missing.getPath()));
        }
    }
}
