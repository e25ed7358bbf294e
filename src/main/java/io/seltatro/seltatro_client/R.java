package io.seltatro.seltatro_client;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int bundled_in_assets = 0x7f030000;
        public static int bundled_in_lib = 0x7f030001;
        public static int bundled_libs = 0x7f030002;
        public static int load_local_libs = 0x7f030003;
        public static int qt_libs = 0x7f030004;
    }

    public static final class color {
        private color() {
        }

        public static int navigationBarColor = 0x7f0602da;
        public static int statusBarColor = 0x7f0602eb;
        public static int windowBackground = 0x7f0602f4;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800a8;
        public static int ic_launcher_foreground = 0x7f0800a9;
        public static int ic_stat_ic_notification = 0x7f0800b3;
    }

    public static final class id {
        private id() {
        }

        public static int sample_text = 0x7f09016d;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0c001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {
        private raw() {
        }

        public static int nudge = 0x7f100001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f11001c;
        public static int bundle_local_qt_libs = 0x7f110024;
        public static int default_notification_channel_id = 0x7f110042;
        public static int default_notification_channel_name = 0x7f110043;
        public static int default_web_client_id = 0x7f110044;
        public static int fatal_error_msg = 0x7f110048;
        public static int gcm_defaultSenderId = 0x7f11004a;
        public static int google_api_key = 0x7f11004b;
        public static int google_app_id = 0x7f11004c;
        public static int google_crash_reporting_api_key = 0x7f11004d;
        public static int google_storage_bucket = 0x7f11004e;
        public static int msg_token_fmt = 0x7f11007a;
        public static int nudge_notification_channel_id = 0x7f1100b9;
        public static int nudge_notification_channel_name = 0x7f1100ba;
        public static int project_id = 0x7f1100c1;
        public static int static_init_classes = 0x7f1100c8;
        public static int use_local_qt_libs = 0x7f1100ca;
        public static int voip_notification_channel_id = 0x7f1100cb;
        public static int voip_notification_channel_name = 0x7f1100cc;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f120009;
    }

    public static final class xml {
        private xml() {
        }

        public static int provider_paths = 0x7f140000;
    }
}
