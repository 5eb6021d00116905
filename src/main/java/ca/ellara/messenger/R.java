package ca.ellara.messenger;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_arcanum = 2131230815;
        public static int launch_background = 2131230816;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_calc = 2131558400;
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_background = 2131558402;
        public static int ic_launcher_foreground = 2131558403;
        public static int ic_launcher_monochrome = 2131558404;
        public static int ic_launcher_round = 2131558405;
        public static int ic_notes = 2131558406;
        public static int ic_weather = 2131558407;

        private mipmap() {}
    }

    public static final class raw {
        public static int call_ring = 2131623936;
        public static int call_ringback = 2131623937;
        public static int chirp = 2131623938;

        private raw() {}
    }

    public static final class string {
        public static int alias_calc = 2131689499;
        public static int alias_notes = 2131689500;
        public static int alias_weather = 2131689501;
        public static int app_name = 2131689503;
        public static int channel_calls = 2131689511;
        public static int channel_calls_desc = 2131689512;
        public static int channel_messages = 2131689513;
        public static int channel_messages_chirp = 2131689514;
        public static int channel_messages_chirp_desc = 2131689515;
        public static int channel_messages_desc = 2131689516;
        public static int channel_service = 2131689517;
        public static int notif_incoming_call = 2131689539;
        public static int notif_new_message = 2131689540;
        public static int notif_service_title = 2131689541;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131886080;
        public static int locales_config = 2131886082;
        public static int network_security_config = 2131886083;
        public static int update_paths = 2131886084;

        private xml() {}
    }
}
