/*
 * Checks DimensionPlusView against MatrixJNILib, whose static fields record the mesh size,
 * strength, camera position, frame count and finish flag that the view passed on. The tests call
 * the view's renderer directly instead of through a GL thread.
 */
package com.htc.lib1.duallens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.htc.matrix.MatrixJNILib;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DimensionPlusViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsDimensionPlusFileAndFollowsTheGyro() throws Exception {
        File file = TestPhotos.dimensionPlusFile(folder.newFile("merged.jpg"), 64, 36);
        DimensionPlusView view = new DimensionPlusView(RuntimeEnvironment.getApplication());

        view.loadDimensionPlusFile(file.getPath());
        // as the GL thread calls the renderer
        view.mRenderer.onSurfaceChanged(null, 640, 360);
        // The mesh takes the stored depth's 320x180 size, not the 640x360 surface size.
        assertEquals(320, MatrixJNILib.meshWidth);
        assertEquals(180, MatrixJNILib.meshHeight);
        assertEquals(0.5f, MatrixJNILib.strength, 0f);

        view.mRenderer.onDrawFrame(null);
        assertEquals(1, MatrixJNILib.framesRendered);

        // gyro hands the negated x and y to surroundCamera, so 0.5 becomes -0.5.
        view.gyro(0.5f, 0f);
        assertEquals(-0.5f, MatrixJNILib.cameraX, 0f);
        assertEquals(-0f, MatrixJNILib.cameraY, 0f);
        // The second, smaller reading leaves cameraX unchanged at -0.5.
        view.gyro(0.05f, 0.05f);
        assertEquals(-0.5f, MatrixJNILib.cameraX, 0f);

        view.release();
        assertTrue(MatrixJNILib.finished);
        // After release a draw renders nothing, and the frame count stays at 1.
        view.mRenderer.onDrawFrame(null);
        assertEquals(1, MatrixJNILib.framesRendered);
    }

    @Test
    public void nullPathOrPlainJpegFails() throws Exception {
        DimensionPlusView view = new DimensionPlusView(RuntimeEnvironment.getApplication());
        String plain = TestPhotos.jpeg(folder.newFile("plain.jpg"), 64, 36).getPath();

        // A null path fails with NullPointerException, and a JPEG without merged depth fails with
        // IOException.
        assertThrows(NullPointerException.class, () -> view.loadDimensionPlusFile(null));
        assertThrows(IOException.class, () -> view.loadDimensionPlusFile(plain));
    }
}
