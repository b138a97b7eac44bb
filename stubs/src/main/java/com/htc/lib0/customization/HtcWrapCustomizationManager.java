/*
 * Stand-in for the device's customization store manager. It hands out readers over Java system
 * properties, so a test or a caller sets an entry with -D<name>.<key>=<value>.
 */
package com.htc.lib0.customization;

public class HtcWrapCustomizationManager {

    /**
     * Gives a reader for the entries of {@code name}; the type and flag are not used here.
     */
    public HtcWrapCustomizationReader getCustomizationReader(String name, int type, boolean flag) {
        return new HtcWrapCustomizationReader(name);
    }
}
