/*
 * Tests DualLens's prepare, depth-map and bokeh tasks on photos built by TestPhotos. Every
 * completion reaches one listener that appends an {event, status} pair to mEvents. The tests wait
 * on the list's size with idleUntil, then check each event in the order it arrived. Status 0 marks
 * success, and 1 the failed prepare of a plain JPEG.
 */
package com.htc.lib1.duallens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DualLensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<int[]> mEvents = new ArrayList<>();

    /**
     * Every DualLens made here reports into the same mEvents list, so each test uses a single
     * instance.
     */
    private DualLens newDualLens(File photo) {
        DualLens dualLens = new DualLens(RuntimeEnvironment.getApplication(), photo.getPath());
        dualLens.setOnCompletionListener(
                (mp, event, status, filePath) -> mEvents.add(new int[] {event, status}));
        return dualLens;
    }

    @Test
    public void tellsTwoLensPhoto() throws Exception {
        assertTrue(DualLens.isDualImage(TestPhotos.twoLensPhoto(folder.newFile("dual.jpg"), 40, 30).getPath()));
        assertFalse(DualLens.isDualImage(TestPhotos.jpeg(folder.newFile("plain.jpg"), 40, 30).getPath()));
    }

    @Test
    public void refocusesTwoLensPhoto() throws Exception {
        DualLens dualLens = newDualLens(TestPhotos.twoLensPhoto(folder.newFile("dual.jpg"), 40, 30));

        dualLens.prepare();
        TestPhotos.idleUntil(() -> mEvents.size() == 1);
        assertArrayEquals(new int[] {Constants.TASK_COMPLETED_PREPARE, 0}, mEvents.get(0));

        // setStrength returns 1 for 50 and 0 for 101. The rejected value leaves 50 in place, as
        // the map check below shows.
        assertEquals(1, dualLens.setStrength(50));
        assertEquals(0, dualLens.setStrength(101));
        // One calculateBokeh call reports two events, depth map then bokeh, which brings the list
        // to three.
        dualLens.calculateBokeh();
        TestPhotos.idleUntil(() -> mEvents.size() == 3);
        assertArrayEquals(new int[] {Constants.TASK_COMPLETED_DEPTHMAP, 0}, mEvents.get(1));
        assertArrayEquals(new int[] {Constants.TASK_COMPLETED_BOKEH, 0}, mEvents.get(2));

        // Holder is an inner class, so it is created through the dualLens instance; it receives
        // the map's bytes.
        DualLens.Holder<byte[]> holder = dualLens.new Holder<byte[]>();
        DualLens.DataInfo info = dualLens.getStrengthMap(holder);
        assertEquals(40, info.width);
        assertEquals(30, info.height);
        assertEquals(8, info.depth);
        // strength 50 kept; the focus is the map's centre, as no point is set
        byte[] depth = TestPhotos.depth(40, 30);
        // This is centre pixel (20, 15) of the 40x30 map, whose TestPhotos.depth value is 20*3 +
        // 15*7 = 165.
        int focus = depth[15 * 40 + 20] & 0xff;
        for (int i = 0; i < depth.length; i++) {
            // Each value is the distance from the focus depth, scaled by 50/100 in integer math; a
            // pixel of depth 0 gives 165*50/100 = 82.
            assertEquals(Math.abs((depth[i] & 0xff) - focus) * 50 / 100, holder.value[i] & 0xff);
        }
        dualLens.release();
    }

    @Test
    public void bokehBeforePrepareHasReportedThrows() throws Exception {
        DualLens dualLens = newDualLens(TestPhotos.twoLensPhoto(folder.newFile("dual.jpg"), 40, 30));

        // calculateBokeh needs a prepare that has already reported, so calling it first throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, dualLens::calculateBokeh);
        dualLens.release();
    }

    @Test
    public void prepareOfPlainJpegReportsFailure() throws Exception {
        DualLens dualLens = newDualLens(TestPhotos.jpeg(folder.newFile("plain.jpg"), 40, 30));

        dualLens.prepare();
        TestPhotos.idleUntil(() -> mEvents.size() == 1);
        // A plain JPEG still gets its prepare event, but with status 1.
        assertArrayEquals(new int[] {Constants.TASK_COMPLETED_PREPARE, 1}, mEvents.get(0));
        dualLens.release();
    }
}
