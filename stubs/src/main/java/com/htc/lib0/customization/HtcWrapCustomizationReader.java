/*
 * Stand-in for the device's customization store reader: an entry is the Java system property
 * "<name>.<key>", its value a comma-separated list.
 */
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {

    private final String mName;

    HtcWrapCustomizationReader(String name) {
        mName = name;
    }

    /**
     * Returns the entry split at commas, or {@code defaultValue} when it is unset.
     */
    public String[] readStringArray(String key, String[] defaultValue) {
        String value = System.getProperty(mName + "." + key);
        return value == null ? defaultValue : value.split(",");
    }
}
