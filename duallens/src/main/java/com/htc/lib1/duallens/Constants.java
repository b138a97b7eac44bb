package com.htc.lib1.duallens;

/**
 * Constant values for DualLens depth map parser.
 * @hide
 */
public class Constants {
    /**
     * The completion callbacks switch on these values as the "what" argument; only PREPARE and
     * DEPTHMAP are handled by the export code.
     */
    public static final int TASK_COMPLETED_PREPARE  = 0x01;
    public static final int TASK_COMPLETED_START  = 0x02;
    public static final int TASK_COMPLETED_DEPTHMAP  = 0x03;
    public static final int TASK_COMPLETED_BOKEH  = 0x04;
    
}
