/*
 * Drives the main screen's link handling under Robolectric: each test hands a file URL straight to
 * the WebView client's shouldOverrideUrlLoading, then checks which popup or screen appears and
 * what it shows. Fixtures go into a per-test temporary folder: PNGs drawn here, and model files
 * written through ModelFiles, whose recording GL11 proxy lets the model renderer run without a GPU
 * so its calls can be inspected afterwards. Screens that the app starts are not launched by
 * Robolectric, so tests read the pending intent from the activity shadow and build that activity
 * themselves. Loaded data is read back through the Globals singleton and MainActivity's static
 * progress dialog.
 */
package com.belnonex.vpsapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.SnapshotData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Links in a document: images, videos, models, snapshot series and block info (jobs 4 to 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;
    private WebView webView;

    @Before
    public void startMain() {
        // @Before runs before every test, so each test gets its own MainActivity and WebView.
        main = StartTest.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        webView = main.findViewById(R.id.webView);
    }

    /**
     * The assertion requires the client to claim the URL; a link that fell through to ordinary
     * page loading fails here.
     */
    private void tap(String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /**
     * The bitmap is 40 by 30 and filled with a single colour; the snapshot test later checks the
     * 40 as the decoded width.
     */
    private File png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imageLinkShowsAPageHoldingTheImageInThePopupOrItsOwnScreen() throws Exception {
        File image = png("part.PNG", Color.RED);
        // NO_WRAP keeps the encoding on one line, so it can be matched as one contiguous run
        // inside the data URI.
        String base64 = Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP);
        PopupImageLayout popup = main.findViewById(R.id.popupImageLayout);

        // The query value is URL-encoded; %20 must come back as the space in the title "Bolt A".
        tap("file://" + image.getPath() + "?blockName=Bolt%20A");
        TestSupport.waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals("Bolt A", ((TextView) popup.findViewById(R.id.popupImageTitle)).getText().toString());
        // The page goes to the WebView in base64, so a '#' or '%' in it stays page text.
        assertTrue(page(popup.getMainView()).contains("data:image/png;base64," + base64));

        // style=overlap sends the same image to ImageActivity instead of the popup.
        tap("file://" + image.getPath() + "?style=overlap&blockName=Bolt%20B");
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built into a real activity here so its title and WebView can be
        // checked.
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertEquals("Bolt B", activity.getTitle().toString());
        WebView overlap = activity.findViewById(R.id.overlapImageView);
        assertTrue(page(overlap).contains(base64));
    }

    private static String page(WebView view) {
        // The shadow keeps the last loadData payload, which is base64 text; decoding it as UTF-8
        // recovers the page markup.
        return new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void videoLinkPlaysInThePopupAndHidingItStopsThePlayback() {
        PopupVideoLayout popup = main.findViewById(R.id.popupVideoLayout);
        tap("file:///sdcard/clip.mp4?blockName=Clip");
        // No wait is needed here: the video popup becomes visible during the tap itself.
        assertEquals(View.VISIBLE, popup.getVisibility());
        ShadowVideoView video = shadowOf((VideoView) popup.getMainView());
        assertEquals("file:///sdcard/clip.mp4", video.getVideoURIString());
        // The player that VideoView hands to its controller once it opens the video.
        MediaController controller = ReflectionHelpers.getField(popup.getMainView(), "mMediaController");
        controller.setMediaPlayer(popup.getMainView());

        // Calling the prepared listener directly plays the part of the video becoming ready, which
        // is what starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        popup.hidePopup();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // A failed setup hides the popup.
        tap("file:///sdcard/broken.webm");
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Any error callback is enough; the popup is expected to hide in response.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.INVISIBLE, popup.getVisibility());
    }

    @Test
    public void modelLinkShowsTheRequestedWorkBlockAndADragRotatesTheCamera() throws Exception {
        // File version 25 and the two-block manufacturing section; the URL points at model.dfm in
        // the temporary root.
        String url = ModelFiles.write(temp.getRoot(), ModelFiles.dfm(25, ModelFiles.TWO_BLOCKS));
        PopupModelLayout popup = main.findViewById(R.id.popupModelLayout);
        // workBlockId=2 picks the block named "Second" in TWO_BLOCKS, after the separator.
        tap(url + "?workBlockId=2&blockName=Arm%20fitting");
        TestSupport.waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals("Arm fitting", ((TextView) popup.findViewById(R.id.popupModelTitle)).getText().toString());
        Globals g = Globals.getInstance();
        assertEquals(2, g.dfmData.workBlockId);
        assertEquals("Second", g.dfmData.getWorkBlockName());
        // The progress dialog went to 100 %; its secondary bar followed the last shape file read.
        CustomProgressDialog dialog = MainActivity.progressDialog;
        assertFalse(dialog.isShowing());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        // The secondary bar's maximum is compared with the byte length of square.slb, the shape of
        // Spare, the last part listed.
        assertEquals(ModelFiles.square().length, ((ProgressBar) dialog.findViewById(R.id.secondary_progress)).getMax());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress_percent)).getText().toString());

        // The renderer of the popup's view draws on the GL11 stand-in as the GL thread would.
        CustomGLSurfaceView view = popup.getMainView();
        // The renderer is a private field, so it is read by reflection to drive it on the test
        // thread.
        Field field = CustomGLSurfaceView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        ModelRenderer renderer = (ModelRenderer) field.get(view);
        ModelFiles.RecordingGL device = new ModelFiles.RecordingGL();
        // Created, sized to 400 by 400, then one frame: the order in which a GL thread calls a
        // renderer.
        renderer.onSurfaceCreated(device.gl, null);
        renderer.onSurfaceChanged(device.gl, 400, 400);
        renderer.onDrawFrame(device.gl);

        // Part 2 (a triangle) is shown, part 1 (a square, in the earlier block) is transparent and
        // drawn in the second pass without depth writes, part 4 stays hidden.
        List<Integer> drawn = new ArrayList<>();
        // Tracks the last glDepthMask argument; while it is false the index count is stored
        // negated, so the list also records the depth-write state of every draw.
        boolean depthOff = false;
        for (Object[] call : device.calls) {
            if (call[0].equals("glDepthMask")) {
                depthOff = !(Boolean) call[1];
            } else if (call[0].equals("glDrawElements")) {
                assertEquals(GL10.GL_TRIANGLES, call[1]);
                drawn.add(depthOff ? -(Integer) call[2] : (Integer) call[2]);
            }
        }
        // 3 is the triangle's index count drawn with depth writes, -6 the square's two triangles
        // drawn without them; Spare's six indices never appear.
        assertEquals(List.of(3, -6), drawn);
        // Arm is placed by its attitude (90 degrees about z) and position: column-major for GL.
        assertTrue(device.named("glMultMatrixf").stream().anyMatch(call -> java.util.Arrays.equals(
                new float[] { 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 10, 0, 0, 1 }, (float[]) call[1])));

        // Baseline light position before the drag, to compare with the one after it.
        float[] eye = lightPosition(device);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves go to x = 120, 140, 160, 180 at a fixed y = 100, a purely horizontal 80-pixel
        // drag.
        for (int x = 120; x <= 180; x += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 180, 100, 0));
        // A new frame is needed for the renderer to emit the light position for the rotated
        // camera.
        renderer.onDrawFrame(device.gl);
        float[] moved = lightPosition(device);
        // With a delta of 1e-3 the x coordinate must move by more than that amount.
        assertNotEquals(eye[0], moved[0], 1e-3f);

        // Another block of the same file reuses its data; another file is read anew.
        DFMData data = g.dfmData;
        tap(url + "?workBlockId=1");
        // Waiting for the dialog to close as well as the id to change ensures that the switch has
        // finished.
        TestSupport.waitUntil(() -> data.workBlockId == 1 && !dialog.isShowing());
        assertSame(data, g.dfmData);
        // Same contents in a new folder, so only the path differs; that alone must trigger a fresh
        // read.
        File other = temp.newFolder("other");
        String otherUrl = ModelFiles.write(other, ModelFiles.dfm(25, ModelFiles.TWO_BLOCKS));
        tap(otherUrl + "?workBlockId=1");
        TestSupport.waitUntil(() -> g.dfmData != data && g.dfmData != null);
        assertEquals(1, g.dfmData.workBlockId);

        // The overlap style opens ModelActivity instead, and work block 2 is selected again on the
        // new data.
        tap(otherUrl + "?workBlockId=2&style=overlap&blockName=Arm%20fitting");
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ModelActivity.class.getName(), intent.getComponent().getClassName());
        ModelActivity activity = Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
        assertEquals("Arm fitting", activity.getTitle().toString());
        assertEquals(2, g.dfmData.workBlockId);
    }

    private static float[] lightPosition(ModelFiles.RecordingGL device) {
        // Scans backwards for the last glLightfv whose pname (argument 2) is GL_POSITION; argument
        // 3 is the float array.
        List<Object[]> lights = device.named("glLightfv");
        for (int i = lights.size() - 1; i >= 0; i--) {
            if (lights.get(i)[2].equals(GL10.GL_POSITION)) {
                // The proxy records the caller's own array, so the copy keeps this reading fixed
                // if the renderer reuses that array.
                return ((float[]) lights.get(i)[3]).clone();
            }
        }
        throw new AssertionError("no light position");
    }

    @Test
    public void aLinkToAMissingModelShowsTheLoadersMessage() {
        // The file is never created, so loading fails.
        File missing = new File(temp.getRoot(), "missing.dfm");
        tap("file://" + missing.getPath());
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // The message must be the err_detail_105 string formatted with the missing path.
        assertEquals(main.getString(R.string.err_detail_105, missing.getPath()), message);
        // After the failure the model popup stays hidden and the progress dialog is closed.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.popupModelLayout).getVisibility());
        assertFalse(MainActivity.progressDialog.isShowing());
    }

    @Test
    public void snapshotLinkShowsTheSeriesWithTitlesAndThumbnails() throws Exception {
        png("first.png", Color.BLUE);
        png("second.png", Color.GREEN);
        File list = new File(temp.getRoot(), "shots.json");
        // The list names images by bare file name, relative to the list's own folder.
        Files.write(list.toPath(), ("{\"name\":\"List\",\"snapshots\":[{\"file\":\"first.png\",\"title\":\"Open the cover\"},"
                + "{\"file\":\"second.png\",\"title\":\"Fit the arm\"}]}").getBytes(StandardCharsets.UTF_8));

        tap("file://" + list.getPath() + "?blockName=Assembly");
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // With no style parameter the snapshot screen is asked for the popup style.
        assertEquals("popup", intent.getStringExtra(Globals.EXTRA_NAME_SNAPSHOT_VIEW_STYLE));
        SnapshotActivity activity = Robolectric.buildActivity(SnapshotActivity.class, intent).setup().get();
        // Title is the block name, " : ", then the current snapshot's title.
        assertEquals("Assembly : Open the cover", activity.getTitle().toString());

        SnapshotData first = Globals.getInstance().snapshotListData.snapshots.get(0);
        // The relative name is resolved into a file URL in the list's folder.
        assertEquals("file://" + temp.getRoot().getPath() + "/first.png", first.url);
        // Images arrive in the background, so the test waits until the first one is loaded and
        // marked shown.
        TestSupport.waitUntil(() -> first.image != null && first.show);
        assertEquals(40, first.image.getWidth());

        Gallery gallery = activity.findViewById(R.id.gallery);
        // Clicking gallery position 1 must move the pager to the second snapshot and retitle the
        // screen.
        gallery.performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> true);
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertEquals("Assembly : Fit the arm", activity.getTitle().toString());
    }

    @Test
    public void aSnapshotImageTakesTouchesAfterADoubleTapAndFlingsOnFromWhereADragHeldItAtTheEdge() throws Exception {
        ScalableImageView view = new ScalableImageView(main);
        view.setImageDrawable(new BitmapDrawable(main.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Without a draw handler a double tap does not zoom, and the next drag moves the image.
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_UP, 10);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        // Joining the double-tap thread makes sure it has finished before the next touch is sent.
        view.doubleTouchThread.join();
        touch(view, MotionEvent.ACTION_DOWN, 80);
        touch(view, MotionEvent.ACTION_MOVE, 70);
        touch(view, MotionEvent.ACTION_UP, 70);
        // The drag from 80 to 70 moved the image 10 pixels left.
        assertEquals(-10, translationX(view), 0);

        // Dragged right into the left edge and let go: the fling keeps the image where the drag held it.
        view.setDrawHandler(new Handler(Looper.getMainLooper()));
        touch(view, MotionEvent.ACTION_DOWN, 150);
        touch(view, MotionEvent.ACTION_MOVE, 155);
        touch(view, MotionEvent.ACTION_MOVE, 180);
        touch(view, MotionEvent.ACTION_UP, 180);
        // The pause lets the fling begin, idle runs its posted steps, and stopScroll ends it
        // before the matrix is read.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        view.stopScroll();
        // The expected -5 is the earlier -10 plus only the first 5-pixel move; the later 25 pixels
        // and the fling leave it there.
        assertEquals(-5, translationX(view), 0);
    }

    private static void touch(View view, int action, float x) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Every event is at y = 50 with down time equal to event time; the 20 ms pause spaces
        // events in real time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50, 0));
        Thread.sleep(20);
    }

    private static float translationX(ScalableImageView view) {
        float[] values = new float[9];
        view.scaleMatrix.getValues(values);
        // MTRANS_X is the horizontal translation in the view's scale matrix.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void aModelOrSnapshotListLoadStoppedWithItsScreenRunsAgainWhenTheScreenStarts() throws Exception {
        // The model goes into its own new folder, apart from the list in the root.
        String model = ModelFiles.write(temp.newFolder(), ModelFiles.dfm(25, ModelFiles.TWO_BLOCKS));
        File list = new File(temp.getRoot(), "shots.json");
        Files.write(list.toPath(), "{\"name\":\"List\",\"snapshots\":[{\"file\":\"first.png\"}]}".getBytes(StandardCharsets.UTF_8));
        assertNotNull(restart(new AsyncModelFileLoader(main, model, 1)));
        assertNotNull(restart(new AsyncSnapshotListFileLoader(main, "file://" + list.getPath())));
    }

    /** Starts the loader, stops it at once as a stopping screen does, starts it again; returns the second result. */
    private static <D> D restart(Loader<D> loader) {
        List<D> results = new ArrayList<>();
        // Listener id 0; every delivered result is collected in order.
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        // Stopped straight after starting, as a screen's onStop would.
        loader.stopLoading();
        // Exactly one result is still expected to arrive after the stop.
        TestSupport.waitUntil(() -> results.size() == 1);
        loader.startLoading();
        TestSupport.waitUntil(() -> results.size() == 2);
        // The caller checks that this second result is non-null.
        return results.get(1);
    }

    @Test
    public void blockInfoLinkShowsTheWrappedNameAndATouchHidesThePopups() {
        PopupBlockInfoLayout popup = main.findViewById(R.id.popupBlockInfoLayout);
        tap("file:///doc/step1?blockName=Fasten%20the%20four%20bolts%20of%20the%20upper%20cover");
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The expected text breaks after 20 characters, mid-word: "Fasten the four bolt" and "s of
        // the upper cover" are 20 characters each.
        assertEquals("Fasten the four bolt\ns of the upper cover",
                ((TextView) popup.findViewById(R.id.blockNameView)).getText().toString());

        // Opening the video popup too lets one touch be checked to hide both.
        tap("file:///sdcard/clip.mp4");
        long t = SystemClock.uptimeMillis();
        // A touch anywhere on the WebView, here at (5, 5).
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.popupVideoLayout).getVisibility());

        // A link without a known extension or a block name does nothing.
        tap("file:///doc/other");
        assertEquals(View.INVISIBLE, popup.getVisibility());
    }
}
