package chat.ita.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_call_accept  = 0x7f070079;
        public static int bg_call_avatar  = 0x7f07007a;
        public static int bg_call_decline = 0x7f07007b;
        public static int ic_call         = 0x7f0700a1;
        public static int ic_call_end     = 0x7f0700a8;
        public static int splash          = 0x7f070101;

        private drawable() {}
    }

    public static final class id {
        public static int call_accept          = 0x7f08006a;
        public static int call_caller_initials = 0x7f08006b;
        public static int call_caller_name     = 0x7f08006c;
        public static int call_decline         = 0x7f08006d;

        private id() {}
    }

    public static final class layout {
        public static int activity_incoming_call = 0x7f0b001c;
        public static int activity_main          = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round      = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name                 = 0x7f10001c;
        public static int call_accept              = 0x7f100023;
        public static int call_channel_description = 0x7f100024;
        public static int call_channel_name        = 0x7f100025;
        public static int call_decline             = 0x7f100026;
        public static int call_incoming            = 0x7f100027;
        public static int custom_url_scheme        = 0x7f100045;
        public static int package_name             = 0x7f1000bb;
        public static int title_activity_main      = 0x7f1000c8;

        private string() {}
    }

    public static final class style {
        public static int AppTheme                   = 0x7f11000b;
        public static int AppTheme_IncomingCall      = 0x7f11000c;
        public static int AppTheme_NoActionBar       = 0x7f11000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000e;

        private style() {}
    }

    public static final class xml {
        public static int config     = 0x7f130000;
        public static int file_paths = 0x7f130001;

        private xml() {}
    }
}
