/*
 * Tests ImageMergeSplitUtils in both directions. A bitmap and a 320x180 depth merged into one file
 * split back to the same bytes and sizes, and a changed depth byte is caught by the checksum. A
 * portrait JPEG with a raw depth file named after it is imported with that depth turned.
 */
package com.htc.lib1.duallens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMergeSplitUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergedFileSplitsBackToItsDepthAndImage() throws Exception {
        File file = TestPhotos.dimensionPlusFile(folder.newFile("merged.jpg"), 64, 36);

        assertTrue(ImageMergeSplitUtils.is3DMacroImage(file.getPath()));
        ImageMergeSplitUtils split = new ImageMergeSplitUtils();
        assertEquals(ImageMergeSplitUtils.ErrorMessage.NO_ERROR, split.splitImage(file.getPath(), null));
        // The depth comes back byte for byte, and the image keeps its own 64x36 size separate from
        // the depth's 320x180.
        assertArrayEquals(TestPhotos.depth(320, 180), split.getDepthByteBuffer());
        assertEquals(320, split.getDepthWidth());
        assertEquals(180, split.getDepthHeight());
        assertEquals(64, split.getImageBitmap().getWidth());
        assertEquals(36, split.getImageBitmap().getHeight());
    }

    @Test
    public void changedDepthByteFailsTheChecksum() throws Exception {
        // changeDepthByte flips one bit 1016 bytes before the end of the file, inside the stored
        // depth.
        File file = TestPhotos.changeDepthByte(TestPhotos.dimensionPlusFile(folder.newFile("merged.jpg"), 64, 36));

        assertEquals(ImageMergeSplitUtils.ErrorMessage.INVALID_CHECKSUM,
                new ImageMergeSplitUtils().splitImage(file.getPath(), null));
    }

    @Test
    public void plainJpegIsNotDimensionPlus() throws Exception {
        File file = TestPhotos.jpeg(folder.newFile("plain.jpg"), 64, 36);

        assertFalse(ImageMergeSplitUtils.is3DMacroImage(file.getPath()));
    }

    @Test
    public void portraitJpegTurnsItsRawDepth() throws Exception {
        File image = TestPhotos.jpeg(folder.newFile("portrait.jpg"), 36, 64);
        // The raw depth is 1280x720 at two bytes a pixel. Only the first pixel's two bytes are
        // non-zero, so where they land shows the turn.
        byte[] raw = new byte[1280 * 720 * 2];
        raw[0] = 1;
        raw[1] = 2;
        // The raw depth is found by name: the image's base name plus _dm1.raw, in the same folder.
        Files.write(new File(folder.getRoot(), "portrait_dm1.raw").toPath(), raw);

        ImageMergeSplitUtils utils = new ImageMergeSplitUtils();
        assertEquals(ImageMergeSplitUtils.ErrorMessage.NO_ERROR, utils.importImage(image.getPath()));
        assertFalse(utils.isMacroImage());
        assertTrue(utils.isPortrait());
        // The landscape 1280x720 depth is reported as 720 wide and 1280 high once turned.
        assertEquals(720, utils.getDepthWidth());
        assertEquals(1280, utils.getDepthHeight());
        // the top left pixel of the landscape depth is the top right one of the turned depth
        byte[] depth = utils.getDepthByteBuffer();
        // Pixel 719 of the first row, the top right of a 720-wide map, starts at byte 2*719 =
        // 1438. It holds the bytes 1 and 2 that were written at the landscape top left.
        assertEquals(1, depth[2 * 719]);
        assertEquals(2, depth[2 * 719 + 1]);
        // Byte 0, the top left of the turned map, comes from a zero part of the raw data.
        assertEquals(0, depth[0]);

        // a raw depth of neither known size
        File other = TestPhotos.jpeg(folder.newFile("other.jpg"), 36, 64);
        Files.write(new File(folder.getRoot(), "other_dm1.raw").toPath(), new byte[100]);
        assertEquals(ImageMergeSplitUtils.ErrorMessage.READFILE_ERROR, new ImageMergeSplitUtils().importImage(other.getPath()));
    }

    @Test
    public void depthOnlyLoadOfPortraitFileTellsPortrait() throws Exception {
        File file = TestPhotos.dimensionPlusFile(folder.newFile("merged.jpg"), 36, 64);

        ImageMergeSplitUtils utils = new ImageMergeSplitUtils();
        // In depth-only mode, loadImage with arguments null, 0 and 0 still reports the merged
        // 36x64 file as macro and portrait. The depth comes back unchanged at 320x180.
        utils.setDepthOnly(true);
        assertEquals(ImageMergeSplitUtils.ErrorMessage.NO_ERROR, utils.loadImage(file.getPath(), null, 0, 0));
        assertTrue(utils.isMacroImage());
        assertTrue(utils.isPortrait());
        assertArrayEquals(TestPhotos.depth(320, 180), utils.getDepthByteBuffer());
    }
}
