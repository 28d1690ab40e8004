/*
 * Builds DFM model files with the ModelFiles helpers, each in a fresh temporary folder, and loads
 * them through ModelFileLoader for one work block id. The tests check the work block lists the
 * loader derives, which parts it reads, and the bounds ModelScene computes from the loaded data.
 * They also check that a bad SLB shape file or a DFM version under 25 makes load return null and
 * leave a message in errMessage.
 */
package com.belnonex.vpsapviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnonex.vpsapviewer.gles.GLManager;
import com.belnonex.vpsapviewer.gles.ModelScene;
import com.belnonex.vpsapviewer.importer.DFMData;
import com.belnonex.vpsapviewer.importer.DFMWorkBlockInfo;
import com.belnonex.vpsapviewer.importer.ModelFileLoader;
import com.belnonex.vpsapviewer.importer.SLBFigure;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The DFM and SLB readers and the work block rules that the model job rests on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Each call to newFolder gives a new empty folder, so files from one load never mix with those
     * of another load; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs before every test, so each load finds a dialog built on that test's application.
     */
    @Before
    public void progressDialog() {
        // The importers report their progress to MainActivity's dialog.
        MainActivity.progressDialog = new CustomProgressDialog(RuntimeEnvironment.getApplication());
    }

    /**
     * The id picks the work block whose parts get read. Failures are not thrown: load returns null
     * and errMessage holds the text, as the refusal tests below rely on.
     */
    private ModelFileLoader loader(int workBlockId) {
        return new ModelFileLoader(Globals.getInstance().getResources(), workBlockId);
    }

    /**
     * Writes a version 25 DFM with the given manufacturing text into a new folder; write returns
     * the URL that load takes.
     */
    private DFMData load(String manufacturing, int workBlockId) throws Exception {
        return loader(workBlockId).load(ModelFiles.write(temp.newFolder(), ModelFiles.dfm(25, manufacturing)));
    }

    /**
     * Compares whole lists, so order and duplicates count as well as the ids.
     */
    private static void assertLists(DFMWorkBlockInfo info, List<Integer> show, List<Integer> trans) {
        assertEquals(show, info.showList);
        assertEquals(trans, info.transList);
    }

    @Test
    public void workBlocksShowTheirSegmentAndEarlierBlocksOfTheLineTransparent() throws Exception {
        // Block 1 is loaded, yet block 2's lists come out too, because lists are built for every
        // block while parts are read only for the requested one.
        DFMData data = load(ModelFiles.TWO_BLOCKS, 1);
        // Block 1 has no earlier block on its line, so nothing is shown transparent; block 2 shows
        // block 1 transparent.
        assertLists(data.getWorkBlockInfo(1), List.of(1), List.of());
        assertLists(data.getWorkBlockInfo(2), List.of(2), List.of(1));
        // Only the requested block's parts are read.
        assertEquals(1, data.workBlockId);
        assertEquals(null, data.getPartsInfoDictByNo().get(2).figure);

        // Blocks of one parallel group are not transparent to each other.
        data = load(ModelFiles.TWO_BLOCKS + "WorkBlock_Group 00000010 1 2 00000001 00000002\n", 2);
        // Once block 1 is in block 2's parallel list, it drops out of block 2's transparent list,
        // which held [1] in the first load.
        assertEquals(List.of(1), data.getWorkBlockInfo(2).parallelWorkBlockIDList);
        assertLists(data.getWorkBlockInfo(2), List.of(2), List.of());

        // Without separators a block covers its whole line, up to the line's assembly.
        data = load("WorkBlock 5 00000003 Whole g 0 0 00ff00\n", 5);
        // With no segment limits the block shows both segments 1 and 2, and nothing comes before
        // it to show transparent.
        assertLists(data.getWorkBlockInfo(5), List.of(1, 2), List.of());
        // The name reported is the one of the loaded block, id 5.
        assertEquals("Whole", data.getWorkBlockName());

        // A block of both segments, the later one named first, shows both and keeps its first segment.
        data = load(ModelFiles.TWO_BLOCKS + "WorkBlock 7 00000003 Both g 2 1 0 0 00ff00\n", 7);
        DFMWorkBlockInfo both = data.getWorkBlockInfo(7);
        assertLists(both, List.of(1, 2), List.of());
        assertEquals(1, both.flowObjectRangeList.get(0).start);
    }

    @Test
    public void theSceneShowsTheBlockWithEachPartPlacedByItsAttitudeAndPosition() throws Exception {
        // Block 2 is loaded here, so its triangle part is read along with the square.
        DFMData data = load(ModelFiles.TWO_BLOCKS, 2);
        // The GL calls go to ModelFiles' recording object at a 100 by 100 size, so no real GL
        // context is needed.
        ModelScene scene = new ModelScene(new GLManager(new ModelFiles.RecordingGL().gl, 100, 100, null), data);
        // Index 0 is the low corner and index 1 the high corner. Trace: the triangle's (2,1)
        // turned 90 degrees about z becomes (-1,2) and then (9,2) after the move of 10 along x;
        // its (0,0) becomes (10,0). With the square near the origin, the box runs from (0,0,0) to
        // (10,2,0).
        Vector3[] bounds = scene.getVisibleBounds();
        // The square at the origin and the triangle (0,0)-(2,1) turned 90 degrees about z and moved by 10.
        assertArrayEquals(new float[] { 0, 0, 0, 10, 2, 0 },
                new float[] { bounds[0].x, bounds[0].y, bounds[0].z, bounds[1].x, bounds[1].y, bounds[1].z }, 1e-5f);
        // Part 4's root node ends up hidden in this scene.
        assertEquals(true, data.getPartsInfoDictByNo().get(4).partsRootNode.getHidden());

        // The base has a shape of its own and a shown bolt at (3,3,5): the box holds both.
        String dfm = ModelFiles.dfm(25, "WorkBlock 5 00000003 Whole g 0 0 00ff00\n")
                .replace("Begin Arm", "Begin Bolt\nNo 5\nParentNo 1\nRelPosition 3 3 5\nShapeB triangle.slb\nEnd\nBegin Arm")
                .replace("PRT 101", "PRT 105 00000005 00000001 2\nPRT 101");
        // Block 5 covers the whole line, so the added bolt part 5 is read along with the base.
        data = loader(5).load(ModelFiles.write(temp.newFolder(), dfm));
        bounds = new ModelScene(new GLManager(new ModelFiles.RecordingGL().gl, 100, 100, null), data).getVisibleBounds();
        // The bolt's triangle sits at (3,3,5), so its corner (2,1) lands at (5,4,5). That raises
        // the high corner to y 4 and z 5, while x stays at 10 from the moved triangle.
        assertArrayEquals(new float[] { 0, 0, 0, 10, 4, 5 },
                new float[] { bounds[0].x, bounds[0].y, bounds[0].z, bounds[1].x, bounds[1].y, bounds[1].z }, 1e-5f);
    }

    @Test
    public void curvedFacesOverMoreThan255NormalsAreReadWithTwoByteIndices() throws Exception {
        File dir = temp.newFolder();
        String url = ModelFiles.write(dir, ModelFiles.dfm(25, ModelFiles.TWO_BLOCKS));
        // Overwrites square.slb, the shape part 1 reads, with one triangle. The last argument,
        // 256, goes past what one byte can index, so the reader has to switch to two-byte indices.
        Files.write(new File(dir, "square.slb").toPath(),
                ModelFiles.slb(new float[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 } }, new int[] { 0, 1, 2 }, 256));
        SLBFigure figure = loader(1).load(url).getPartsInfoDictByNo().get(1).figure;
        // The second curved face info carries the triangle's indices in polygonIndices2 as shorts.
        assertEquals(2, figure.getCurvedFaceInfos().length);
        assertArrayEquals(new short[] { 0, 1, 2 }, figure.getCurvedFaceInfos()[1].polygonIndices2);
    }

    @Test
    public void theShapeReaderRefusesABadHeaderOrATruncatedFile() throws Exception {
        Globals g = Globals.getInstance();
        byte[] square = ModelFiles.square();
        byte[] notShape = square.clone();
        // A changed first byte spoils the header check.
        notShape[0] = 'X';
        byte[] version4 = square.clone();
        // With the second byte set to 4, the reader reports the version as 0x0004 in its message.
        version4[1] = 4;
        // Each row pairs the bytes written as square.slb with the detail text the shape reader
        // should report. The two truncated files stop at different points and give different
        // details.
        Object[][] cases = {
                { notShape, g.getString(R.string.err_detail_214) },
                { version4, g.getString(R.string.err_detail_215, "0x0004") },
                { Arrays.copyOf(square, 120), g.getString(R.string.err_detail_203) },
                { Arrays.copyOf(square, square.length - 4), g.getString(R.string.err_detail_209) },
        };
        // Every case gets its own folder and loader, so an errMessage left by one case cannot pass
        // for the next.
        for (Object[] c : cases) {
            File dir = temp.newFolder();
            String url = ModelFiles.write(dir, ModelFiles.dfm(25, ModelFiles.TWO_BLOCKS));
            Files.write(new File(dir, "square.slb").toPath(), (byte[]) c[0]);
            ModelFileLoader loader = loader(1);
            assertNull(loader.load(url));
            // The loader wraps the shape reader's detail and the shape file's name in message 107.
            assertEquals(g.getString(R.string.err_detail_107, c[1], "square.slb"), loader.errMessage);
        }
    }

    @Test
    public void theModelReaderRefusesAFileVersionUnder25() throws Exception {
        File dir = temp.newFolder();
        ModelFiles.write(dir, "");
        File file = new File(dir, "old.dfm");
        // Written by hand, under a name of its own, so that the file's plain path can be checked
        // in the message.
        Files.write(file.toPath(), ModelFiles.dfm(24, ModelFiles.TWO_BLOCKS).getBytes());
        ModelFileLoader loader = loader(1);
        assertNull(loader.load("file://" + file.getPath()));
        assertEquals(Globals.getInstance().getString(R.string.err_detail_102, 24, file.getPath()), loader.errMessage);
    }
}
