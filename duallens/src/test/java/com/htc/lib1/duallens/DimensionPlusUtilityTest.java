/*
 * Tests DimensionPlusUtility's two exports under Robolectric: one turns a two-lens photo into a
 * DimensionPlus file, the other turns a file into mesh geometry. Results arrive through one shared
 * listener that records a save flag and the last geometry. Asynchronous work is waited for by
 * running the main looper with TestPhotos.idleUntil. Expected depths are rebuilt from
 * TestPhotos.depth, resampled to the fixed 320x180 grid the exports produce, so every check
 * compares exact bytes or floats.
 */
package com.htc.lib1.duallens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.htc.lib1.duallens.DimensionPlusUtility.ErrorMessage;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DimensionPlusUtilityTest {

    /**
     * The error test clears this system property to make the export answer DUAL_LENS_NO_SUPPORTED.
     * It puts the property back in a finally block, so later calls still see the feature.
     */
    private static final String FEATURE_PROPERTY = "System.htc_album_feature_diff";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Geometry mGeometry;
    private boolean mSaved;

    /**
     * Shared by every test in the class. JUnit makes a new instance for each test method, so
     * mSaved and mGeometry start as false and null each time.
     */
    private final DimensionPlusUtility.OnFinishListener mListener = new DimensionPlusUtility.OnFinishListener() {
        @Override
        public void onSaveCompleted() {
            mSaved = true;
        }

        @Override
        public void onExportCompleted(Geometry geometry) {
            mGeometry = geometry;
        }
    };

    /** The gray map resampled to 320x180: pixel (x, y) from (x * width / 320, y * height / 180). */
    private static byte[] resampled(int width, int height) {
        // Nearest-neighbour pick with integer division. For a 100x60 map, output pixel (319, 179)
        // reads source (319*100/320, 179*60/180) = (99, 59), the last pixel, so indices stay
        // inside the map.
        byte[] gray = TestPhotos.depth(width, height);
        byte[] out = new byte[320 * 180];
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                out[y * 320 + x] = gray[(y * height / 180) * width + x * width / 320];
            }
        }
        return out;
    }

    /** Each vertex's depth is the map's value, sampled flipped on both axes, over 255. */
    private static void assertGeometryOf(byte[] depth, Geometry geometry) {
        // The sizes follow from the 320x180 grid: 4 floats per vertex, 2 texture floats per
        // vertex, and two triangles of 3 indices for each of the 319x179 grid cells.
        assertEquals(320 * 180 * 4, geometry.getVertexes().capacity());
        assertEquals(320 * 180 * 2, geometry.getTextureCoordinates().capacity());
        assertEquals(2 * 319 * 179 * 3, geometry.getIndices().capacity());
        for (int i = 0; i < 180; i++) {
            for (int j = 0; j < 320; j++) {
                // Row i, column j of the mesh reads row 179-i, column 319-j of the map; at i = j =
                // 0 that is the map's last byte, index 57599. The & 0xff keeps bytes above 127
                // positive before the division.
                float expected = (depth[(179 - i) * 320 + (319 - j)] & 0xff) / 255.0f;
                // The third float of each 4-float vertex holds the depth, and a delta of 0 demands
                // exact equality.
                assertEquals(expected, geometry.getVertexes().get(4 * (i * 320 + j) + 2), 0f);
            }
        }
    }

    @Test
    public void exportsDimensionPlusFileFromTwoLensPhoto() throws Exception {
        // The 100x60 gray map differs from the fixed 320x180 output, so the depth check below also
        // proves the resampling.
        File photo = TestPhotos.twoLensPhoto(folder.newFile("dual.jpg"), 100, 60);
        String dest = new File(folder.getRoot(), "dimension.jpg").getPath();

        assertEquals(ErrorMessage.NO_ERROR, DimensionPlusUtility.exportDimensionPlusFile(mContext, photo.getPath(), dest, mListener));
        // Saving finishes asynchronously: main-looper events run until onSaveCompleted sets
        // mSaved, and the next assert catches a timeout.
        TestPhotos.idleUntil(() -> mSaved);
        assertTrue(mSaved);

        // Reads the output back with ImageMergeSplitUtils, so the written file must carry merged
        // depth of size 320x180 with exactly the resampled bytes.
        assertTrue(ImageMergeSplitUtils.is3DMacroImage(dest));
        ImageMergeSplitUtils split = new ImageMergeSplitUtils();
        assertEquals(ImageMergeSplitUtils.ErrorMessage.NO_ERROR, split.splitImage(dest, null));
        assertEquals(320, split.getDepthWidth());
        assertEquals(180, split.getDepthHeight());
        assertArrayEquals(resampled(100, 60), split.getDepthByteBuffer());

        // a DimensionPlus file gives its geometry before the call returns
        assertEquals(ErrorMessage.NO_ERROR, DimensionPlusUtility.exportGeometryFromFile(mContext, dest, mListener));
        // These are the same resampled bytes that were written above, now read back as vertex
        // depths.
        assertGeometryOf(resampled(100, 60), mGeometry);
    }

    @Test
    public void exportsGeometryFromTwoLensPhotoAndRefusesASecondMeanwhile() throws Exception {
        String photo = TestPhotos.twoLensPhoto(folder.newFile("dual.jpg"), 100, 60).getPath();

        // The first call returns at once and keeps the export busy until its geometry is
        // delivered, so an immediate second call with the same path is refused.
        assertEquals(ErrorMessage.NO_ERROR, DimensionPlusUtility.exportGeometryFromFile(mContext, photo, mListener));
        assertEquals(ErrorMessage.DUAL_LENS_BUSY, DimensionPlusUtility.exportGeometryFromFile(mContext, photo, mListener));
        // Nothing is delivered before the main looper runs, neither by the accepted call nor by
        // the refused one.
        assertNull(mGeometry);
        TestPhotos.idleUntil(() -> mGeometry != null);
        assertNotNull(mGeometry);
        assertGeometryOf(resampled(100, 60), mGeometry);
    }

    /**
     * Walks through each error code: a null listener, a null path, a missing file, a directory, a
     * file without depth, an unset feature and a damaged checksum. Each failing call must free the
     * busy state, so the next call gets its own error.
     */
    @Test
    public void errorsLeaveTheNextExportFree() throws Exception {
        String plain = TestPhotos.jpeg(folder.newFile("plain.jpg"), 64, 36).getPath();
        String missing = new File(folder.getRoot(), "missing.jpg").getPath();

        // The listener is checked too: a readable plain JPEG with a null listener still gives
        // INVALID_PARAMETER.
        assertEquals(ErrorMessage.INVALID_PARAMETER, DimensionPlusUtility.exportGeometryFromFile(mContext, plain, null));
        assertEquals(ErrorMessage.NULL_PATH, DimensionPlusUtility.exportGeometryFromFile(mContext, null, mListener));
        assertEquals(ErrorMessage.INVALID_PATH, DimensionPlusUtility.exportGeometryFromFile(mContext, missing, mListener));
        // A path that exists but names a directory is treated like a missing file.
        assertEquals(ErrorMessage.INVALID_PATH, DimensionPlusUtility.exportGeometryFromFile(mContext, folder.getRoot().getPath(), mListener));
        // this one also loads DualLens, which reads the feature once, while it is still set
        assertEquals(ErrorMessage.READFILE_ERROR, DimensionPlusUtility.exportGeometryFromFile(mContext, plain, mListener));

        // clearProperty returns the old value, which is kept so the finally block can restore it
        // even if the assert fails.
        String feature = System.clearProperty(FEATURE_PROPERTY);
        try {
            // With the property unset, the same plain JPEG reports DUAL_LENS_NO_SUPPORTED rather
            // than a read error.
            assertEquals(ErrorMessage.DUAL_LENS_NO_SUPPORTED, DimensionPlusUtility.exportGeometryFromFile(mContext, plain, mListener));
        } finally {
            System.setProperty(FEATURE_PROPERTY, feature);
        }
        // a DimensionPlus file whose depth no longer matches its checksum
        File damaged = TestPhotos.changeDepthByte(TestPhotos.dimensionPlusFile(folder.newFile("damaged.jpg"), 64, 36));
        // The merged file's depth fails its checksum on reading, and the export reports this as a
        // read error.
        assertEquals(ErrorMessage.READFILE_ERROR, DimensionPlusUtility.exportGeometryFromFile(mContext, damaged.getPath(), mListener));
        // A plain JPEG has no depth to export, so no file is saved and onSaveCompleted is never
        // called.
        assertEquals(ErrorMessage.READFILE_ERROR,
                DimensionPlusUtility.exportDimensionPlusFile(mContext, plain, new File(folder.getRoot(), "out.jpg").getPath(), mListener));
        assertFalse(mSaved);
        // each call above would be refused as busy had the one before it kept the flag
        assertEquals(ErrorMessage.READFILE_ERROR, DimensionPlusUtility.exportGeometryFromFile(mContext, plain, mListener));
    }
}
