package com.htc.lib1.duallens;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.htc.matrix.MatrixJNILib;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The View class wraps the Matrix 3D effect functions and display the 3D effect. It is designed to handle Dimension Plus operations
 * only, that is, the purpose is to provide a quick way to process the DimensionPlus photo. If your requirements are not simply
 * dealing with the Dimension Plus photo, you may need to handling the geometry and matrix settings yourself.
 * 
 * <br>
 * <br>
 * 
 * The DimensionPlusView can be used in 3 main steps:
 * <ol>
 * <li>Load a DimensionPlus photo using the {@link #loadDimensionPlusFile(String)} function.</li>
 * <li>Initiate the operation of the image calling {@link #onResume()} and control the 3D effect providing 2-dimensional motion events to
 * {@link #gyro(float dx, float dy)} function</li>
 * <li>Release the resources by calling {@link #release()} function</li>
 * </ol>
 */
public class DimensionPlusView extends GLSurfaceView {

    private static final String TAG = DimensionPlusView.class.getSimpleName();

    /**
     * Renderer object for the DimensionPlusView, exposed for call back function.
     */
    protected DimensionPlusRenderer mRenderer = null;

    /**
     * Constructors for DimensionPlusView
     * 
     * @param context
     *            application context
     */
    public DimensionPlusView(Context context) {
        super(context);
        setupRenderer();
    }

    /**
     * Constructors for DimensionPlusView
     * 
     * @param context
     *            application context
     * @param attrs
     *            input attribute set
     */
    public DimensionPlusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRenderer();
    }

    /**
     * set up the renderer for the DimensionPlusView, called by the constructor
     */
    protected void setupRenderer() {
        // MatrixJNILib rendering runs on an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        setRenderer(new DimensionPlusRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * expose this method to avoid setting other renderer By doing this, you can only use this DimensionPlusView function in your
     * application
     * 
     * @param renderer
     *            an instance of DimensionPlusRenderer
     */
    @Override
    public void setRenderer(Renderer renderer) {

        // Only DimensionPlusRenderer is accepted because the view's methods depend on mRenderer
        // having that type.
        if (!(renderer instanceof DimensionPlusRenderer)) {
            throw new IllegalArgumentException("renderer must be a " + DimensionPlusRenderer.class.getSimpleName());
        }
        super.setRenderer(renderer);
        mRenderer = (DimensionPlusRenderer) renderer;
    }

    /**
     * Function to load dimension plus file.
     * 
     * @param filePath
     *            source file path
     * @throws IOException
     *             Exception that would occur while loading photo
     */
    public void loadDimensionPlusFile(String filePath) throws IOException {

        if (null == filePath) {
            throw new NullPointerException("filePath is null");
        }

        ImageMergeSplitUtils imageSplit = new ImageMergeSplitUtils();
        // Parameters are only stored here; the mesh is built on the next onSurfaceChanged, so a
        // file loaded after the surface exists does not show until the surface changes again.
        ImageMergeSplitUtils.ErrorMessage result = imageSplit.splitImage(filePath, null);
        if (result != ImageMergeSplitUtils.ErrorMessage.NO_ERROR) {
            throw new IOException("Load image failed: " + result);
        }

        DimensionPlusRenderer.Parameters paras = new DimensionPlusRenderer.Parameters();
        paras.image = imageSplit.getImageBitmap();
        paras.depthRawWidth = imageSplit.getDepthWidth();
        paras.depthRawHeight = imageSplit.getDepthHeight();
        paras.depthBuffer = imageSplit.getDepthByteBuffer();

        mRenderer.setParameters(paras);
    }

    /**
     * Gyro input function. If the input effect is not satisfactory, please try to adjust parameter passed.
     * 
     * @param dx
     *            input point on x-axis [-1, 1]
     * @param dy
     *            input point on y-axis [-1, 1]
     */
    public void gyro(float dx, float dy) {
        if (mRenderer == null) {
            return;
        }
        mRenderer.gyro(dx, dy);
    }

    /**
     * Release resources of this View
     */
    public void release() {
        if (mRenderer != null) {
            mRenderer.release();
        }
    }

    /**
     * public renderer class for dimensionPlus view, implement Renderer interface
     */
    public static class DimensionPlusRenderer implements GLSurfaceView.Renderer {

        /**
         * Internal data holder for parameters
         */
        static class Parameters {
            public Bitmap image;
            public byte[] depthBuffer;
            public int depthRawWidth;
            public int depthRawHeight;
        }

        private Parameters mData = null;
        private boolean mIsMatrixReady = false;

        private static final float MESH_CAM_BOUND = 0.24f;
        private static final float MESH_CAM_SPEED = 1.0f;
        private static final float GYRO_THRESHOLD = 0.08f;
        private static final float MESH_3D_STRENGTH = 0.5f;

        /**
         * if note, please see {@link GLSurfaceView.Renderer#onSurfaceCreated(GL10 gl, EGLConfig config)}
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // do nothing
        }

        /**
         * if note, please see {@link GLSurfaceView.Renderer#onSurfaceChanged(GL10 gl, int width, int height)}
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Without loaded parameters the matrix is never readied, so drawing and gyro input do
            // nothing.
            if (mData == null) {
                return;
            }

            MatrixJNILib
                    .import3DMesh(mData.depthBuffer, mData.depthRawWidth, mData.depthRawHeight, mData.image, null, width, height);
            MatrixJNILib.set3DStrength(MESH_3D_STRENGTH);
            MatrixJNILib.setup3DMeshEffect(mData.depthBuffer, mData.depthRawWidth, mData.depthRawHeight, false);
            // Set only after import and setup, so onDrawFrame and gyro stay no-ops until the mesh
            // exists.
            mIsMatrixReady = true;
        }

        /**
         * if note, please see {@link GLSurfaceView.Renderer#onDrawFrame(GL10 gl)}
         */
        public void onDrawFrame(GL10 gl) {
            if (isReady()) {
                MatrixJNILib.render();
            }
        }

        void setParameters(Parameters paras) {
            mData = paras;
        }

        protected void gyro(float x, float y) {
            if (isReady()) {
                meshCamControlGyro(x, y);
            }
        }

        protected void release() {
            // Not ready until the next onSurfaceChanged, so drawing after a release calls no render.
            mIsMatrixReady = false;
            MatrixJNILib.finishCommon();
        }

        protected boolean isReady() {
            return mIsMatrixReady;
        }

        /**
         * control the interaction between the gyro input and 3D effect renderer
         * 
         * @param x
         *            x-axis event input
         * @param y
         *            y-axis event input
         */
        private void meshCamControlGyro(float x, float y) {

            // The bound is reapplied on every gyro event, before the camera moves.
            MatrixJNILib.setMeshCamBound(MESH_CAM_BOUND, MESH_CAM_BOUND);

            // Dead zone: inputs with both |x| and |y| at or below 0.08 are ignored. Movement is
            // inverted; for example, x = 0.5 moves the camera by -0.5.
            if (Math.abs(x) > GYRO_THRESHOLD || Math.abs(y) > GYRO_THRESHOLD) {
                MatrixJNILib.surroundCamera(-MESH_CAM_SPEED * x, -MESH_CAM_SPEED * y);
            }
        }

    }
}
