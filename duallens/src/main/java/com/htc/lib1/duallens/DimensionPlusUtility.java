package com.htc.lib1.duallens;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A static Utility class to provide DimensionPlus functions, including:
 * 
 * <ul>
 * <li>Exporting geometry from a file which can be either DualLens photo or DimensionPlus file.</li>
 * <li>Exporting DimensionPlus file from a DualLens photo</li>
 * </ul>
 */

public final class DimensionPlusUtility {
    private static final String TAG = "DimensionPlusUtility";
    /**
     * Single flag shared by both export methods so only one export runs at a time; every exit
     * path, including asynchronous callbacks and caught exceptions, must clear it or later calls
     * keep returning DUAL_LENS_BUSY. It is a plain static field with no synchronization.
     */
    private static boolean mIsDualLensBusy = false;
    
    /**
     * Enumeration listing error message types.
     */
    public static enum ErrorMessage {
        /** No error occurs. */
        NO_ERROR,
        
        /** The given path is null. */
        NULL_PATH,
        
        /** The {@link OnFinishListener} is null. */
        INVALID_PARAMETER,
        
        /** The given path is invalid. */
        INVALID_PATH,
        
        /** Dual Lens Photo is not supported. */
        DUAL_LENS_NO_SUPPORTED,
        
        /** A previous export is still in progress; concurrent calls are not allowed. */
        DUAL_LENS_BUSY,
        
        /** Read file error. */
        READFILE_ERROR,
    };
    
    /**
     * Listener used to handle the callback when a work of exporting 
     * DimensionPlus-needed source file is finished.
     */
    public static interface OnFinishListener {
        /**
         * Called when {@link #exportDimensionPlusFile(Context, String, String, OnFinishListener)}
         * work is finished.
         */
        public void onSaveCompleted();
        
        /**
         * Called when {@link #exportGeometryFromFile(Context, String, OnFinishListener)} 
         * work is finished, the generated geometry is returned.
         * @param geometry The geometry of the given file.
         */
        public void onExportCompleted(Geometry geometry);
    }
    
    /**
     * jni function: process the original depth map given from DualLens SDK
     * adjust the vertical and horizontal size of depth map.
     * @param depth the original depth map.
     * @param width the original width of depth map.
     * @param height the original height of depth map.
     * @return depth the adjusted depth map.
     */
    private static native byte[] processDualLensDepth(byte[] depth, int width, int height);
    
    /**
     * jni function: get the width of the input depth map
     * @return width of the input depth map
     */
    private static native int getProcDepthWidth();
    
    /**
     * jni function: get the height of the input depth map
     * @return height of the input depth map
     */
    private static native int getProcDepthHeight();
    
    static {
        // The native methods above live in this library; it must load before any of them is
        // called, so it runs when the class is first used.
        System.loadLibrary("DimensionPlusLib");
    };
    
    /**
     * Exports geometry from a source image which can be either a DualLens photo 
     * or a DimensionPlus photo.
     * @param context The context.
     * @param filename The file name of the source image.
     * @param listener The {@link OnFinishListener} to handle the exported geometry.
     * @return The error message.
     */
    public static ErrorMessage exportGeometryFromFile(Context context, String filename, 
                                                                 OnFinishListener listener) {
        Log.d(TAG, "DLU exportGeometryFromFile +++");
        // The busy flag is set before any argument check, so each early return below must reset
        // it.
        if(mIsDualLensBusy) {
            return ErrorMessage.DUAL_LENS_BUSY;
        } else {
            mIsDualLensBusy = true;
        }
        
        // Defaults only; the DimensionPlus branch overwrites both from the split file, and the
        // DualLens branch does not use them.
        int width = 320;
        int height = 180;
        byte[] depthBuffer = null;
        
        if(listener == null) {
            mIsDualLensBusy = false;
            return ErrorMessage.INVALID_PARAMETER;
        }
        
        if(filename == null) {
            mIsDualLensBusy = false;
            return ErrorMessage.NULL_PATH;
        }
        
        File file = new File(filename);
        // Rejects directories and missing files before reaching the SDK.
        if(file.isDirectory() || !file.exists()) {
            mIsDualLensBusy = false;
            return ErrorMessage.INVALID_PATH;
        }
        
        boolean isSupported = DualLens.isRefocusSupported();
        if(!isSupported) {
            Log.e(TAG, "Dual Lens Image is not supported at this SDK.");
            mIsDualLensBusy = false;
            return ErrorMessage.DUAL_LENS_NO_SUPPORTED;
        }
        
        // check the input format
        if(isDualImage(filename)) {
            // if DualImage, using DualLens SDK to generate geometry
            Log.d(TAG, "DLU enter DualImage export section");
            // The DualLens path is asynchronous: this method returns NO_ERROR right after
            // prepare() starts, and the geometry arrives later through the listener.
            final DualLens dualLens = new DualLens(context, filename);
            dualLens.setOnCompletionListener(new DualLens.OnCompletionListener() {
                
                @Override
                public void onCompletion(DualLens mp, int what, int extra, String obj) {
                    switch (what) {
                        // Step one of the chain: prepare finished, so depth map calculation
                        // starts; its completion arrives as TASK_COMPLETED_DEPTHMAP.
                        case Constants.TASK_COMPLETED_PREPARE:
                            Log.d(TAG, "DLU  on task completed prepare");
                            try {
                                Log.d(TAG, "DLU  start calculate depth map");
                                dualLens.calculateDepthMap();
                            } catch(IllegalStateException e) {
                                // A failure here ends the chain, so the busy flag is released and
                                // the listener is never called.
                                mIsDualLensBusy = false;
                                e.printStackTrace();
                            } catch(IOException e) {
                                mIsDualLensBusy = false;
                                e.printStackTrace();
                            }
                            break;
                            
                        case Constants.TASK_COMPLETED_DEPTHMAP:
                            Log.d(TAG, "DLU on calculate depth map complete");
                            DualLens.Holder<byte []> buffer = dualLens.new Holder<byte []>();
                            
                            DualLens.DataInfo datainfo = dualLens.getDepthMap(buffer);
                            // The native call resizes the SDK depth map; the resulting dimensions
                            // are read back with the two getters, so they must be called after it
                            // and before another process call.
                            byte[] depth = processDualLensDepth(buffer.value, datainfo.width, datainfo.height);
                            int proWidth = getProcDepthWidth();
                            int proHeight = getProcDepthHeight();
                            Geometry geometry = genGeometryFromDepth(depth, proWidth, proHeight);
                            listener.onExportCompleted(geometry);
                            // Cleared only after the listener returns, so a new export started
                            // from inside onExportCompleted sees the flag still set.
                            mIsDualLensBusy = false;
                            // Detaches the callback so later events from this object cannot
                            // deliver a second result.
                            dualLens.setOnCompletionListener(null); 
                            
                            Log.d(TAG, "DLU Geometry result returned");
                            
                            break;
                            
                        default:
                            break;
                    }  
                }
            });
            
            try {
                Log.d(TAG, "DLU start Prepare dualLens object");
                dualLens.prepare();
            } catch(IOException e) {
                // If prepare fails, no callbacks follow, so the flag is released here and the
                // failure returned.
                mIsDualLensBusy = false;
                e.printStackTrace();
                return ErrorMessage.READFILE_ERROR;
            } catch(IllegalStateException e) {
                mIsDualLensBusy = false;
                e.printStackTrace();
                return ErrorMessage.READFILE_ERROR;
            }
            
        } else if(isDimensionPlusFile(filename)) {
            Log.d(TAG, "DLU enter DimensionPlus export section");
            // The DimensionPlus path is synchronous: the listener is called before this method
            // returns.
            ImageMergeSplitUtils imageSplit = new ImageMergeSplitUtils();
            if (imageSplit.splitImage(filename,null) != ImageMergeSplitUtils.ErrorMessage.NO_ERROR) {
                mIsDualLensBusy = false;
                return ErrorMessage.READFILE_ERROR;
            }
            
            depthBuffer = imageSplit.getDepthByteBuffer();
            width = imageSplit.getDepthWidth();
            height = imageSplit.getDepthHeight();
            
            Geometry geometry = genGeometryFromDepth(depthBuffer, width, height);
            listener.onExportCompleted(geometry);
            mIsDualLensBusy = false;
            
        } else {
            // Neither format was recognized, which is reported as READFILE_ERROR.
            Log.e(TAG, "DLU target is not DualImage nor 3DMacro file");
            mIsDualLensBusy = false;
            return ErrorMessage.READFILE_ERROR;
        }
        
        Log.d(TAG, "DLU exportGeometryFromFile ---");
        
        return ErrorMessage.NO_ERROR;
    }
    
    /**
     * Exports a Dimension Plus file based on the input DualLens photo. 
     * @param context The context.
     * @param duallensPhotoPath The path of the input DualLens photo.
     * @param destPath The path of the exported Dimension Plus file.
     * @param listener The listener.
     * @return The error message.
     */
    static ErrorMessage exportDimensionPlusFile(Context context, String duallensPhotoPath, 
            final String destPath, OnFinishListener listener) {
        
        Log.d(TAG, "DLU exportDimensionPlusFile +++");
        
        // Same busy protocol as exportGeometryFromFile; both methods share one flag.
        if(mIsDualLensBusy) {
            return ErrorMessage.DUAL_LENS_BUSY;
        } else {
            mIsDualLensBusy = true;
        }   
        
        if(listener == null) {
            mIsDualLensBusy = false;
            return ErrorMessage.INVALID_PARAMETER;
        }

        // Unlike exportGeometryFromFile, the source path's existence is not checked here.
        if (duallensPhotoPath == null || destPath == null) {
            mIsDualLensBusy = false;
            return ErrorMessage.NULL_PATH;
        }
        
        boolean isSupported = DualLens.isRefocusSupported();
        if(!isSupported) {
            Log.e(TAG, "Dual Lens Image is not supported at this SDK.");
            mIsDualLensBusy = false;
            return ErrorMessage.DUAL_LENS_NO_SUPPORTED;
        }
        
        if(isDualImage(duallensPhotoPath)) {
            // if DualImage, using DualLens SDK to compute the depth map and merge it into the output file
            Log.d(TAG, "DLU enter DualImage export section");
            final DualLens dualLens = new DualLens(context, duallensPhotoPath);
            dualLens.setOnCompletionListener(new DualLens.OnCompletionListener() {
                
                Bitmap mainCamImage;
                
                @Override
                public void onCompletion(DualLens mp, int what, int extra, String obj) {
                    switch (what) {
                    case Constants.TASK_COMPLETED_PREPARE:
                        Log.d(TAG, "DLU  on task completed prepare");
                        // The main camera image is read only when extra is 0; otherwise
                        // mainCamImage stays null and is still passed to mergeImages below.
                        if(extra == 0) {
                            mainCamImage = dualLens.parser(0);  
                            Log.d(TAG, "DLU  get mainCam image" + mainCamImage);
                        }
                        
                        try {
                            Log.d(TAG, "DLU  start calculate depth map");
                            dualLens.calculateDepthMap();
                        } catch(IllegalStateException e) {
                            mIsDualLensBusy = false;
                            e.printStackTrace();
                        } catch(IOException e) {
                            mIsDualLensBusy = false;
                            e.printStackTrace();
                        }
                        break;
                        
                    case Constants.TASK_COMPLETED_DEPTHMAP:
                        Log.d(TAG, "DLU on calculate depth map complete");
                        DualLens.Holder<byte []> buffer = dualLens.new Holder<byte []>();
                        
                        DualLens.DataInfo datainfo = dualLens.getDepthMap(buffer);
                        byte[] depth = processDualLensDepth(buffer.value, datainfo.width, datainfo.height);
                        
                        ImageMergeSplitUtils imageMerge = new ImageMergeSplitUtils();
                        // Merges the main camera image with the processed depth and writes the
                        // result to destPath before the listener is called.
                        imageMerge.mergeImages(mainCamImage, depth, destPath);
                        imageMerge.releaseBuffer();
                        listener.onSaveCompleted();
                        mIsDualLensBusy = false;
                        dualLens.setOnCompletionListener(null);
                        break;
                    
                    default:
                        break;
                    }  
                }
            });
            
            try {
                Log.d(TAG, "DLU start Prepare dualLens object");
                dualLens.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG,"DLU Key 16");
                mIsDualLensBusy = false;
                return ErrorMessage.READFILE_ERROR;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.d(TAG,"DLU Key 17");
                mIsDualLensBusy = false;
                return ErrorMessage.READFILE_ERROR;
            }
        } else {
            // A missing or non-DualLens input is reported as READFILE_ERROR, and the listener is
            // never called.
            mIsDualLensBusy = false;
            return ErrorMessage.READFILE_ERROR;
        }
        
        Log.d(TAG, "DLU exportDimensionPlusFile ---");
        return ErrorMessage.NO_ERROR;
    }
    
    /**
     * Checks whether input image is a DualLens photo.
     * @param filename The full path of the input image.
     * @return true - the input image is a DualLens photo, false - not.
     */
    private static boolean isDualImage(String filename) {
        Log.d(TAG, "DLU check isDualImage: " + filename);
        return DualLens.isDualImage(filename);
    }
    
    /**
     * Checks whether input image is a DimensionPlus photo.
     * @param filename The full path of the input image.
     * @return true - the input image is a DimensionPlus photo, false - not.
     */
    private static boolean isDimensionPlusFile(String filename) {
        Log.d(TAG, "DLU check isDimensionPlusFile: " + filename);
        return ImageMergeSplitUtils.is3DMacroImage(filename);
    }
    
    /**
     * Generate a DimensionPlus geometry based on the input depth map.
     * @param depthBuffer The depth buffer.
     * @param width The width of the geometry.
     * @param height The height of the geometry.
     * @return The generated geometry.
     */
    private static Geometry genGeometryFromDepth(byte[] depthBuffer, int width, int height) {
        Geometry geometry = new Geometry();
        // Builds a width x height grid mesh. Each vertex has 4 floats (x, y, depth, w) and 2
        // texture floats; each grid cell has 2 triangles. Example: 320x180 gives 57600 vertices
        // and 2*319*179 = 114202 triangles.
        final int vertexNumber = width * height;
        float[] vertexData = new float[vertexNumber * 4];
        float[] textureData = new float[vertexNumber * 2];
        
        final int triangleNumber = 2 * (width - 1) * (height - 1);
        short[] indexData = new short[triangleNumber * 3];
        
        // Requires width and height of at least 2, or this divides by zero.
        float stepX = 1.0f / (width - 1);
        float stepY = 1.0f / (height - 1);
        
        /* Gen vertex data */
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // The depth map is sampled flipped on both axes: vertex (i, j) reads pixel
                // (height-1-i, width-1-j).
                int sample_x = width - 1- j;
                int sample_y = height - 1- i;
                // Masking with 0xff reads the byte as unsigned 0..255; dividing by 255 then maps
                // depth to 0..1.
                float sample = depthBuffer[sample_y * width + sample_x] & 0xff;
                sample /= 255.0f;
                
                int pixelIndex = i * width + j;
                sample = Math.max(sample, 0.0f);
                // Positions span -1..1 on each axis. Example: width 3 gives x = -1, 0, 1.
                vertexData[4 * pixelIndex + 0] = j * 2.0f * stepX - 1.0f;
                vertexData[4 * pixelIndex + 1] = i * 2.0f * stepY - 1.0f;
                vertexData[4 * pixelIndex + 2] = sample;
                vertexData[4 * pixelIndex + 3] = 1.0f;

                // U is mirrored (1 at j = 0) to match the horizontal flip of the depth sample.
                textureData[2 * pixelIndex + 0] = 1.0f - j * stepX;
                textureData[2 * pixelIndex + 1] = i * stepY;
            }
        }
        
        /* Gen index data */
        for (int i = 0; i < height - 1; i++) {
            for (int j = 0; j < width - 1; j++) {
                // Six indices per cell, as two triangles: (top-left, top-right, bottom-right) and
                // (top-left, bottom-right, bottom-left).
                int blockIndex = 6 * (i * (width-1) + j);
                // Indices are cast to short, so vertex numbers above 32767 wrap; the 320x180 grid
                // has 57600 vertices.
                indexData[blockIndex + 0] = (short) (i * width + j);
                indexData[blockIndex + 1] = (short) (i * width + (j + 1));
                indexData[blockIndex + 2] = (short) ((i + 1) * width + (j + 1));

                indexData[blockIndex + 3] = (short) (i * width + j);
                indexData[blockIndex + 4] = (short) ((i + 1) * width + (j + 1));
                indexData[blockIndex + 5] = (short) ((i + 1) * width + j);
            }
        }
        
        geometry.setVertexes(FloatBuffer.wrap(vertexData));
        geometry.setTextureCoordinates(FloatBuffer.wrap(textureData));
        geometry.setIndices(ShortBuffer.wrap(indexData));
        
        return geometry;
    }
}
