/*
 * Drives the app's screens through their intents as a user would. A menu click or list press
 * starts an activity for result. The test builds that activity from the started intent, acts on
 * it, reads its result code and intent, and feeds them back to the caller with receiveResult.
 * Effects are checked on the shared Globals singleton's urlList and userDefaults, which every
 * activity in the app reads and writes. Document loads in MainActivity finish in the background,
 * so the tests wait through StartTest.startMain or TestSupport.waitUntil.
 */
package com.belnonex.vpsapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Walks the screens as the app joins them: menu -> activity -> result -> caller. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name the URL list shows for the sample document, as StartTest also checks on a first
     * start.
     */
    private static final String SAMPLE_NAME = "Sample: sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same singleton the activities use, so its urlList and userDefaults show what they saved.
     */
    private final Globals g = Globals.getInstance();

    /** Writes a small SVG to the temp folder. */
    private File svg(String fileName) throws Exception {
        // newFile throws if the name already exists in the folder, so each test uses its own file
        // name.
        File f = tmp.newFile(fileName);
        Files.write(f.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"9\" height=\"9\"/></svg>"
                .getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Starts MainActivity on a document (null: as from the home screen) and waits for it to show. */
    private MainActivity startMain(File doc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without the content path extra, MainActivity starts as it does from the home screen.
        if (doc != null) {
            intent.putExtra(Globals.EXTRA_NAME_CONTENT_PATH, doc.getPath());
        }
        return StartTest.startMain(intent);
    }

    /**
     * MainActivity loads a document with its folder, plus a trailing slash, as the base URL, which
     * is how the tests tell which document is shown.
     */
    private static String baseUrl(MainActivity main) {
        return StartTest.shownDocument(main).baseUrl;
    }

    /** The row whose first line shows the name, or -1. */
    private static int row(ListView list, String name) {
        // Each row's view is built fresh with getView and its text1 compared whole; the first
        // matching row wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text1 = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            if (name.equals(text1.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView listOf(Activity urlListActivity) {
        return urlListActivity.findViewById(R.id.urlListView);
    }

    /** Long-presses a row of the URL list and returns the UrlDetailActivity request it made. */
    private static IntentForResult longPress(UrlListActivity list, int position) {
        ListView lv = listOf(list);
        // The listener is called directly with null for the view and the position as id. It must
        // return true and must have started UrlDetailActivity with the detail request code.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position));
        IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(UrlDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(Globals.REQ_CODE_URL_DETAIL, detail.requestCode);
        return detail;
    }

    @Test
    public void pickingTheSampleFromTheListOpensItInMain() throws Exception {
        File doc = svg("manual.svg");
        MainActivity main = startMain(doc);
        // The base URL is the document's folder with a trailing slash, and the title is the file
        // name without its .svg extension.
        assertEquals("file://" + doc.getParent() + "/", baseUrl(main));
        assertEquals("manual", main.getTitle().toString());

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_url_list));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UrlListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Globals.REQ_CODE_URL_LIST, request.requestCode);

        // The list is built with the exact intent that main sent, as the system would start it.
        UrlListActivity list = Robolectric.buildActivity(UrlListActivity.class, request.intent).setup().get();
        int sampleRow = row(listOf(list), SAMPLE_NAME);
        assertTrue("sample listed", sampleRow >= 0);
        assertTrue("opened document listed", row(listOf(list), "manual") >= 0);

        // A click picks the row, sets RESULT_OK with the selected URL and finishes the list.
        assertTrue(shadowOf(listOf(list)).performItemClick(sampleRow));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        String url = shadowOf(list).getResultIntent().getStringExtra(Globals.EXTRA_NAME_URL_LIST_SELECTED_URL);
        // Row numbers match urlList indices, so the list shows entries in urlList order.
        assertEquals(g.urlList.getUrlInfo(sampleRow).url, url);

        // Main opens the returned URL in the background, so the check waits until the base URL
        // turns to the sample's folder.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        String sampleBase = "file://" + new File(url).getParent() + "/";
        TestSupport.waitUntil(() -> sampleBase.equals(baseUrl(main)));
        assertTrue(Utility.isSampleUrl(url));
        assertEquals(SAMPLE_NAME, main.getTitle().toString());
        assertEquals(SAMPLE_NAME, g.urlList.getName(url));
    }

    @Test
    public void renamingInDetailShowsInListAndSurvivesReload() throws Exception {
        File doc = svg("parts.svg");
        startMain(doc);
        // Started without an intent; the list still holds the document main has just opened.
        UrlListActivity list = Robolectric.buildActivity(UrlListActivity.class).setup().get();
        int docRow = row(listOf(list), "parts");
        assertTrue("opened document listed", docRow >= 0);

        IntentForResult request = longPress(list, docRow);
        Intent extras = request.intent;
        // The request carries the shortened path, a non-empty date text and the current name.
        assertEquals(Utility.getShortenedPath(doc.getPath()), extras.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_URL));
        assertFalse(extras.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_DATE).isEmpty());
        assertEquals("parts", extras.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_BEFORE_NAME));

        UrlDetailActivity detail = Robolectric.buildActivity(UrlDetailActivity.class, request.intent).setup().get();
        ((EditText) detail.findViewById(R.id.nameEditText)).setText("Engine manual");
        // Leaving the screen with back is what saves the edit: the activity finishes with
        // RESULT_OK and both names.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals("parts", result.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_BEFORE_NAME));
        assertEquals("Engine manual", result.getStringExtra(Globals.EXTRA_NAME_URL_DETAIL_AFTER_NAME));

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The renamed entry keeps its row, and the old name is gone from the list.
        assertEquals(docRow, row(listOf(list), "Engine manual"));
        assertEquals(-1, row(listOf(list), "parts"));

        // A restart reads the list back from the saved preferences.
        UrlList reloaded = new UrlList();
        reloaded.loadFromUserDefaults();
        // The name is looked up by the plain path.
        assertEquals("Engine manual", reloaded.getName(doc.getPath()));
    }

    @Test
    public void sampleEntryKeepsSamplePrefixInDetail() {
        UrlListActivity list = Robolectric.buildActivity(UrlListActivity.class).setup().get();
        // Long-presses the sample's row, which has the sample prefix in its name.
        IntentForResult request = longPress(list, row(listOf(list), SAMPLE_NAME));

        ActivityController<UrlDetailActivity> detail = Robolectric.buildActivity(UrlDetailActivity.class, request.intent).setup();
        EditText name = detail.get().findViewById(R.id.nameEditText);
        // The edit field opens with the full name, prefix included.
        assertEquals(SAMPLE_NAME, name.getText().toString());
        // The user drops the prefix, leaves the screen and comes back: onResume puts it back.
        name.setText("My sample");
        detail.pause().resume();
        assertTrue(name.getText().toString().startsWith(g.getSampleNamePrefix()));
    }

    private static PreferenceFragment settingsFragment(SettingsActivity settings) {
        // The preference fragment sits in the settingsContainer view of SettingsActivity.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @Test
    public void settingsShowStoredValuesAndRestoreEmptyFields() {
        MainActivity main = startMain(null);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // Settings is started for result with its own request code, like the URL list.
        assertEquals(Globals.REQ_CODE_SETTINGS, request.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceFragment fragment = settingsFragment(settings);
        assertTrue(fragment instanceof SettingsPreferenceFragment);
        EditTextPreference color = (EditTextPreference) fragment.findPreference(settings.getString(R.string.pref_key_bgcolor_3d_model));
        EditTextPreference storage = (EditTextPreference) fragment.findPreference(settings.getString(R.string.pref_key_storage_path));
        String version = g.userDefaults.getVersionBuild();
        assertFalse(version.isEmpty());
        // The stored version build is the app's current one, which is written on start.
        assertEquals(Utility.getVersionBuild(), version);
        assertEquals(version, fragment.findPreference(settings.getString(R.string.pref_key_version_build)).getSummary());
        // Each summary shows the stored value: FFFFFF for the 3D model background and the default
        // storage path.
        assertEquals("FFFFFF", color.getSummary());
        assertEquals(g.defaultStoragePath, storage.getSummary());

        // An emptied field is put back to its default in the text, in the summary and, for
        // storage, in userDefaults.
        color.setText("");
        assertEquals("FFFFFF", color.getText());
        assertEquals("FFFFFF", color.getSummary());
        storage.setText("");
        assertEquals(g.defaultStoragePath, storage.getText());
        assertEquals(g.defaultStoragePath, g.userDefaults.getStoragePath());
        assertEquals(g.defaultStoragePath, storage.getSummary());
    }

    @Test
    public void movingThresholdFromSliderIsWhatModelSceneReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = settingsFragment(settings);
        SeekBarPreference pref = (SeekBarPreference) fragment.findPreference(settings.getString(R.string.pref_key_outline_view_moving_threshold));
        // The slider lives in the preference's own view, built here against the fragment's list.
        SeekBar seekBar = pref.getView(null, fragment.getListView()).findViewById(R.id.seekbar);
        // The slider runs in hundredths, so a progress of 10 stands for 0.1.
        assertEquals(50, seekBar.getMax());      // 0 .. 0.5
        assertEquals(10, seekBar.getProgress()); // stored default 0.1

        seekBar.setProgress(37);
        // The value is stored only when a drag ends, so this call is what writes the new
        // threshold.
        pref.onStopTrackingTouch(seekBar);       // end of a drag
        // ModelScene.setModelSceneParameter takes the threshold from this getter.
        assertEquals(0.37f, g.userDefaults.getOutlineViewThresholdInMoving(), 1e-6f);
        // Only the moving threshold changes; the threshold for a stopped view keeps its own value.
        assertNotEquals(0.37f, g.userDefaults.getOutlineViewThresholdInStopping(), 1e-6f);
    }
}
