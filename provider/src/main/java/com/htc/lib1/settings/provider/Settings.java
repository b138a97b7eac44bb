package com.htc.lib1.settings.provider;

/**
 * Base of the settings key names; each nested class holds the keys of one settings table.
 */
public class Settings {
    /**
     * Only Global defines a key here; System and Secure are empty.
     */
    public static class System {
    }

    public static class Secure {
    }

    public static class Global {
        /**
         * Radios that are turned off in airplane mode.
         */
        public static final String AIRPLANE_MODE_RADIOS = "airplane_mode_radios";
    }
}
