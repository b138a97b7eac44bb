/*
 * Checks that keys reached through each nested class of HtcPublicSettings give their expected
 * strings. This includes AIRPLANE_MODE_RADIOS, which the base Settings.Global declares.
 */
package com.htc.lib1.settings.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtcPublicSettingsTest {

    @Test
    public void keysThroughEachNestedClassAndTheBase() {
        assertEquals("vibrate_in_silent", HtcPublicSettings.System.VIBRATE_IN_SILENT);
        assertEquals("backup_enabled", HtcPublicSettings.Secure.BACKUP_ENABLED);
        assertEquals("roaming_settings", HtcPublicSettings.Global.CDMA_ROAMING_MODE);
        assertEquals("airplane_mode_radios", HtcPublicSettings.Global.AIRPLANE_MODE_RADIOS);
    }
}
