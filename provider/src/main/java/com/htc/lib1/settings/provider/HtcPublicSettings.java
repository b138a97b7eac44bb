package com.htc.lib1.settings.provider;

/**
 * Package-private, so these key names are visible only to code in com.htc.lib1.settings.provider.
 * Each nested class extends the like-named class of Settings, so inherited constants stay
 * reachable through it. A field declared here with an inherited name hides the inherited one.
 */
class HtcPublicSettings extends Settings {
    /**
     * Inside HtcPublicSettings this class shadows java.lang.System, so the standard class must be
     * written out in full here.
     */
    public static class System extends Settings.System{
        public static final String VIBRATE_IN_SILENT = 
            "vibrate_in_silent";
        
        /**
         * An approved Hearing Aid mode.
         */
        public static final String HEARING_AID = "hearing_aid";
        /**
         * The key text is "dtmf_tone_type", not the constant name. Code that uses the literal
         * string must match that text.
         */
        public static final String DTMF_TONE_TYPE_WHEN_DIALING = "dtmf_tone_type";

        /**
         * Setting to determine whether the VoIP call
         * should initiate through SIP connection.
         */
        public static final String SIP_CALL_OPTIONS = "sip_call_options";

        /**
         * Unlike the lowercase keys, this string and the next are upper case and equal to their
         * constant names. String comparison against them is case-sensitive.
         */
        public static final String SIP_ALWAYS = "SIP_ALWAYS";
        
        public static final String SIP_ASK_ME_EACH_TIME = "SIP_ASK_ME_EACH_TIME";
        
        public static final String SIP_RECEIVE_CALLS = "sip_receive_calls";
        
        /**
         * whether the lock audio is enabled from settings
         */
        public static final String LOCKSCREEN_SOUNDS_ENABLED = 
                "lockscreen_sounds_enabled";

        /**
         * Notification LED pulse setting
         */
        public static final String NOTIFICATION_LIGHT_PULSE
             = "notification_light_pulse";
    }
    
    public static class Secure extends Settings.Secure{
         /** 
         * Whether to enable enhanced voice privacy mode.
         * Value can be either 0 (disabled) or 1 (enabled).
         */
        public static final String ENHANCED_VOICE_PRIVACY_ENABLED =
            "enhanced_voice_privacy_enabled";

        /**
         * Whether backup is enabled.
         */
         public static final String BACKUP_ENABLED = "backup_enabled";

    }
    public static class Global extends Settings.Global{
        
        public static final String WIFI_SAVED_STATE = "wifi_saved_state";

        /**
         * CDMA roaming mode
         * 0 = Home only | 1 = Roaming allowed
         */
        public static final String CDMA_ROAMING_MODE = "roaming_settings";

        /**
         * CDMA cell broadcast messages
         * 0 = CDMA Cell broadcast message off | 1 = CDMA Cell broadcast message on
         */
        public static final String CDMA_CELL_BROADCAST_SMS = "cdma_cell_broadcast_sms";

        /**
        * Config CDMA subscription mode
        * 0 = RUIM | 1 = NV
        */
        public static final String CDMA_SUBSCRIPTION_MODE = "subscription_mode";

        public static final String SET_INSTALL_LOCATION = "set_install_location";
        
        public static final String DEFAULT_INSTALL_LOCATION = "default_install_location";
        
        public static final String PREFERRED_NETWORK_MODE = "preferred_network_mode";

        /**
         * Allow user can turn on/off the Emergency Tones
         */
        public static final String EMERGENCY_TONE = "emergency_tone";

        /**
        * Mobile data connectivity
        */
        public static final String MOBILE_DATA = "mobile_data";

        /**
        * TTY settings, for details please refer to TelecomManager
        * TTY_MODE_OFF = 0;
        * TTY_MODE_FULL = 1;
        * TTY_MODE_VCO = 2;
        * TTY_MODE_HCO = 3;
        */
        public static final String PREFERRED_TTY_MODE = "preferred_tty_mode";

        /**
         * Radios that can be toggled while in airplane mode.
         * @see Settings.Global#AIRPLANE_MODE_RADIOS
         */
        public static final String AIRPLANE_MODE_TOGGLEABLE_RADIOS =
            "airplane_mode_toggleable_radios";

        /**
        * The call auto retry option of voice call
        */
        public static final String CALL_AUTO_RETRY = "call_auto_retry";
    }
}
