package com.htc.lib1.duallens;

/**
 * Log helper for this package: hands on to android.util.Log.
 */
class Log {
    /**
     * Default tag for callers; d and e log under whatever tag they are given.
     */
    static final String TAG = "DualLens";

    static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
