package com.valtatia.persomes.preview;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int persomes_launcher_background = 0x7f030011;
    }

    public static final class drawable {
        private drawable() {}
        public static int call_avatar_female = 0x7f050000;
        public static int call_avatar_male = 0x7f050001;
        public static int call_avatar_neutral = 0x7f050002;
        public static int ic_call_answer = 0x7f050018;
        public static int ic_call_decline = 0x7f05001c;
        public static int ic_call_minimize = 0x7f05001e;
        public static int ic_message = 0x7f05001f;
        public static int persomes = 0x7f05002d;
        public static int persomes_launcher_foreground = 0x7f05002e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int persomes_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f0b001d;
        public static int google_api_key = 0x7f0b001e;
        public static int google_app_id = 0x7f0b001f;
        public static int google_crash_reporting_api_key = 0x7f0b0020;
        public static int google_storage_bucket = 0x7f0b0021;
        public static int project_id = 0x7f0b002b;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
    }
}
