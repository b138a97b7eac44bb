/*
 * Wraps a native depth-map library that checks a dual-lens photo, computes its depth map and
 * renders a bokeh blur of a set strength around a focus point. Callers construct it with a file
 * path, call prepare, then call calculateBokeh. Each native stage reports back through
 * postEventFromNative, which posts a message to an EventHandler on the creating thread's looper or
 * the main looper. That handler sets mIsPrepared and mIsDepthMapReady, which gate later calls, and
 * forwards results to the OnCompletionListener. When the device customization does not enable
 * refocus, most entry points return early, return null or throw IOException without calling native
 * code.
 */
package com.htc.lib1.duallens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Depth Map SDK Interface
 */

public final class DualLens {
    private static final String TAG = "DepthMapSDK";
    private boolean mIsBound = false;
    private String mFilePath = null;
    private Context mContext = null;
    private DualLens mDualLens = null;
    /**
     * Focus point handed to the native bokeh call; it starts at (-1, -1) and stays null when
     * refocus is unsupported, because the constructor returns before creating it.
     */
    private Point mPoint;

    /**
     * Bokeh strength in the range 0 to 100, passed to _calBokehStrength on every bokeh run.
     */
    private int mStrength;
    // set by the native layer
    private int mNativeContext;
    /**
     * Monitor that calculateBokeh waits on until postEventFromNative receives
     * DUAL_LENS_DEPTHMAP_DONE and notifies it.
     */
    private final Object mTaskObj;
    private boolean mIsPrepared;
    private boolean mIsDepthMapReady;
    /**
     * Marks that calculateBokeh started the depth map, so the handler runs the bokeh step as soon
     * as the depth map succeeds.
     */
    private boolean mIsSelf;

    /**
     * Computed once per process in the static initializer and shared by every instance and by the
     * static methods.
     */
    private static boolean mIsRefocusNotSupported = false;

    static {
        // Evaluated outside the try, so the flag is set even if loading the library fails; a load
        // failure is only printed.
        mIsRefocusNotSupported = !isRefocusSupported();
        try {
            Log.i(TAG, "Load Jni (dmSDK_jni) Shared lib! Supported?" + mIsRefocusNotSupported);
            System.loadLibrary("DmSDKJni");
            _init();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private native static void _init();

    /**
     * Values of the what argument from native events; only PREPARED, DEPTHMAP_DONE and BOKEH_DONE
     * have cases in handleMessage, and the others reach its default branch.
     */
    private static final int DUAL_LENS_NO_ERROR = 0;
    private static final int DUAL_LENS_ERROR = 1;
    private static final int DUAL_LENS_PREPARED = 2;
    private static final int DUAL_LENS_DEPTHMAP_DONE = 3;
    private static final int DUAL_LENS_BOKEH_DONE = 4;

    /**
     * Status values carried in arg1 of native events; handleMessage treats only DEPTH_MAP_NO_ERROR
     * as success.
     */
    private static final int DEPTH_MAP_NO_ERROR = 0x10000000;
    private static final int DEPTH_MAP_ERROR_UNKNOWN = 0x10000001;
    private static final int DEPTH_MAP_ERROR_ABORT = 0x10000010;

    /**
     * Reads the system customization string array and reports whether its refocus entry is set to
     * 1; a missing array or entry yields false.
     */
    static boolean isRefocusSupported()
    {
        String NAME = "System";
        String KEY = "htc_album_feature_diff";
        String FLAG_REFOCUS = "albumeffect_refocus";
        HtcWrapCustomizationManager customizationManager = new HtcWrapCustomizationManager();
        HtcWrapCustomizationReader customizationReader = customizationManager.getCustomizationReader(NAME, 0, false);
        String[] FEATURE_STR = customizationReader.readStringArray(KEY, null);
        boolean isSupported = false;
        if (FEATURE_STR != null) 
        {
            for (int i = 0; i < FEATURE_STR.length; i++) 
            {
                // Entries are split at the last colon; for example "albumeffect_refocus:1" has the
                // prefix albumeffect_refocus and the suffix 1, giving true, and a later matching
                // entry overrides an earlier one.
                if(FEATURE_STR[i].substring(0, FEATURE_STR[i].lastIndexOf(':')).equals(FLAG_REFOCUS))
                {
                    isSupported = (Integer.parseInt(FEATURE_STR[i].substring((FEATURE_STR[i].lastIndexOf(':') + 1))) == 1);
                }
            }
        }

        return isSupported;
    }

    /**
     * allocates handler
     *
     * @param filePath  file path of the media for which depthmap is needed.
     */
    public DualLens(Context context, String filePath) {
        // These assignments come before the unsupported check because mTaskObj is final and must
        // be assigned on every path out of the constructor.
        mContext = context;
        mIsBound = false;
        mFilePath = filePath;
        mDualLens = this;
        mStrength = 0;
        mIsPrepared = false;
        mIsDepthMapReady = false;
        mIsSelf = false;
        mTaskObj = new Object();
        if (mIsRefocusNotSupported) return;
        Looper looper;
        // Events are delivered on the creating thread's looper when it has one; with no handler at
        // all, postEventFromNative drops every event.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mPoint = new Point(-1, -1);

        // Native code gets only a weak reference, so it does not keep this object alive, and
        // events that arrive after collection are discarded.
        native_setup(new WeakReference<DualLens>(this), filePath);
    }

    /**
     * set bokeh effect strength
     *
     * @param strength  strength of bokeh effect.
     */
    public int setStrength(int strength) {
        if (mIsRefocusNotSupported) return DUAL_LENS_NO_ERROR;
        // For example, 50 is stored and returns 1, while 101 returns 0 and leaves the old strength
        // in place.
        if (strength >= 0 && strength <= 100) {
            mStrength = strength;
            return 1;
        }
        return 0;
    }

    private void setFocus(int xValue, int yValue) {
        if (mIsRefocusNotSupported) return;
        mPoint.x = xValue;
        mPoint.y = yValue;
    }
    /**
     * perform the preparation like dual lens format check
     *
     */
    public void prepare() throws IOException, IllegalStateException {
        // The result arrives asynchronously as DUAL_LENS_PREPARED; mIsPrepared becomes true only
        // when that event reports DEPTH_MAP_NO_ERROR.
        if (mIsRefocusNotSupported) throw new IOException();
        _prepare();
    }

    /**
     * perform the depth map and bokeh calculation
     *
     */
    public void calculateBokeh() throws IllegalStateException, IOException
    {  
        if (mIsRefocusNotSupported) throw new IOException();
        // With no depth map yet, this path computes it, then blocks until it is done; the handler
        // then chains the bokeh. If the depth map is already present, only the bokeh is rerun.
        if (mIsPrepared && !mIsDepthMapReady) {
            mIsSelf = true;
            synchronized (mTaskObj) {
                // Started under the lock, so the native notify cannot come before the wait.
                calculateDepthMap();
                try {
                    // Returns when the depth map finishes, not the bokeh; the bokeh result comes
                    // only through the listener.
                    mTaskObj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (mIsPrepared && mIsDepthMapReady){
            // Reuses the existing depth map, so a new strength can be applied without recomputing
            // it.
            calBokehStrength();
        } else {
            throw new  IllegalStateException();
        }
    }

    /**
     * perform the depth map with bokeh strength calculation
     *
     */
    private void calBokehStrength() throws IllegalStateException, IOException{
        _calBokehStrength(mStrength, mPoint);
    }

    /**
     * perform the depth map calculation
     *
     */
    void calculateDepthMap() throws IllegalStateException, IOException{
        if (mIsRefocusNotSupported) throw new IOException();
        // Both the native preparation and an unfinished depth map are required; calling it again
        // after success throws IllegalStateException.
        if (mIsPrepared && !mIsDepthMapReady) {
            _calDepthMap();
        } else {
            throw new  IllegalStateException();
        }
    }

    /**
     * Dimensions and depth reported by native code for a returned map buffer.
     */
    public class DataInfo {
        public int width;
        public int height;
        public int depth;
    }

    /**
     * get STRENGTHMAP .
     *
     * @param buf  strength map.
     */
    public DataInfo getStrengthMap(Holder<byte[]> buf) {
        // Returns the dimensions and places the map bytes in buf.value as an out-parameter; buf
        // must not be null.
        if (mIsRefocusNotSupported) return null;
        DataInfo info = new DataInfo();
        info.width = getStrengthWidth();
        info.height = getStrengthHeight();
        info.depth = getStrengthDepth();
        buf.value = getStrengthMap();
        return info;
    }

    /**
     * get DEPTHMAP .
     *
     * @param buf  depth map.
     */
    DataInfo getDepthMap(Holder<byte[]> buf) {
        if (mIsRefocusNotSupported) return null;
        DataInfo info = new DataInfo();
        info.width = getDepthMapWidth();
        info.height = getDepthMapHeight();
        info.depth = getDepthMapDepth();
        buf.value = getDepthMap();
        return info;
    }

    /**
     * Release/de-allocate the resources held by the object
     *
     */
    public void release() {
        if (mIsRefocusNotSupported) return;
        _release();
    }

    // Callback Listener
    private EventHandler mEventHandler;
    private OnCompletionListener mOnCompletionListener;

    /**
     * The event is one of the Constants.TASK_COMPLETED_* values, and the status is 0 on success
     * and 1 on failure.
     */
    public interface OnCompletionListener {
        void onCompletion(DualLens mp, int event, int status, String filePath);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * parser.
     *
     * @param idx  image index.
     */
    Bitmap parser(int idx) {
        if (mIsRefocusNotSupported) return null;
        Bitmap bmp = null;
        // Yields null when native code returns no bytes or when BitmapFactory cannot decode them.
        byte[] buffer = getImage(idx);
        if ( buffer != null) {
            bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }
        return bmp;
    }

  
    /**
     * Mutable box used as an out-parameter for the map getters.
     */
    public final class Holder<T> {
        public T value;
    }

    static int parser(Holder<byte[]> buf, String fpath, int idx)
    {
        if (mIsRefocusNotSupported) return 0;
        return 1;
    }

    // return true if it is depth map image
    public static boolean isDualImage(String fpath)
    {
        if (mIsRefocusNotSupported) return false;
        return _isDualImage(fpath);
    }

    private final native void native_setup(Object depthMap_this, String path);
    private final native void _release();
    private native void _prepare() throws IOException, IllegalStateException;
    private native void _calDepthMap() throws IOException, IllegalStateException;
    private native void _calBokehStrength(int strength, Point point) throws IOException, IllegalStateException;
    private native byte[] getImage(int idx) throws RuntimeException;
    private native byte[] getDepthMap() throws RuntimeException;
    private native byte[] getStrengthMap() throws RuntimeException;
    private native int getDepthMapWidth();
    private native int getDepthMapHeight();
    private native int getDepthMapDepth();
    private native int getStrengthWidth();
    private native int getStrengthHeight();
    private native int getStrengthDepth();
    private static native boolean _isDualImage(String mFilePath);

    /**
     * Entry point for native events. It wakes a caller blocked in calculateBokeh on DEPTHMAP_DONE,
     * whatever arg1 holds, then posts the event to the handler thread, which does the state
     * updates.
     */
    private static void postEventFromNative(Object depthmap_ref,
            int what, int arg1, int arg2, String obj) {
        DualLens dualLens = (DualLens)((WeakReference)depthmap_ref).get();
        if (dualLens == null) {
            Log.e(TAG, "SDK - DepthMap eng away...");
            return;
        }

        if (dualLens.mEventHandler != null) {
            if(what == DUAL_LENS_DEPTHMAP_DONE) {
                synchronized(dualLens.mTaskObj) {
                    dualLens.mTaskObj.notify();
                }
            }
            Message m = dualLens.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            dualLens.mEventHandler.sendMessage(m);
        }
    }

    private class EventHandler extends Handler {
        private DualLens mDepthMapEngine;
        public EventHandler(DualLens dualLens, Looper looper) {
            super(looper);
            mDepthMapEngine = dualLens;
        }

        @Override
        public void handleMessage(Message msg) {
            // Events are dropped while the native context is 0.
            if (mDepthMapEngine.mNativeContext == 0) {
                Log.e(TAG, "mDepthMapEngine went away with unhandled events");
                return;
            }
            switch(msg.what) {
            case DUAL_LENS_PREPARED:
                // mIsPrepared and mIsDepthMapReady are updated with or without a listener, so
                // calculateBokeh works without one too.
                if (msg.arg1 == DEPTH_MAP_NO_ERROR) mIsPrepared = true;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mDepthMapEngine, Constants.TASK_COMPLETED_PREPARE, mIsPrepared ? 0 : 1, (String) msg.obj);
                }
                return;
            case DUAL_LENS_DEPTHMAP_DONE:
                // The flag is set only on success, so a failed depth map leaves calculateBokeh
                // able to try again.
                if (msg.arg1 == DEPTH_MAP_NO_ERROR ) mIsDepthMapReady = true;
                if (mOnCompletionListener != null){
                    mOnCompletionListener.onCompletion(mDepthMapEngine, Constants.TASK_COMPLETED_DEPTHMAP, mIsDepthMapReady ? 0 : 1, (String) msg.obj);
                }
                // Chains the bokeh that calculateBokeh asked for; its result arrives later as
                // DUAL_LENS_BOKEH_DONE.
                if (mIsSelf && mIsDepthMapReady){
                    try {
                        calBokehStrength();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // the bokeh that calculateBokeh asked for fails
                        if (mOnCompletionListener != null)
                            mOnCompletionListener.onCompletion(mDepthMapEngine, Constants.TASK_COMPLETED_BOKEH, 1, (String) msg.obj);
                    }
                }
                return;
            case DUAL_LENS_BOKEH_DONE:
                if (mOnCompletionListener != null)
                    mOnCompletionListener.onCompletion(mDepthMapEngine, Constants.TASK_COMPLETED_BOKEH, msg.arg1 == DEPTH_MAP_NO_ERROR ? 0 : 1, (String) msg.obj);
                return;
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }
}
