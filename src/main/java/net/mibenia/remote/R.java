package net.mibenia.remote;

public final class R {
    private R() { }

    public static final class drawable {
        public static int bolt = 0x7f010000;
        public static int brand_remote = 0x7f010001;
        public static int connect_panel = 0x7f010002;
        public static int connect_primary = 0x7f010003;
        public static int connect_qr = 0x7f010004;
        public static int connect_secondary = 0x7f010005;

        private drawable() { }
    }

    public static final class id {
        public static int computer_ip = 0x7f020000;
        public static int connect_ip = 0x7f020001;
        public static int connection_intro = 0x7f020002;
        public static int connection_status = 0x7f020003;
        public static int connection_title = 0x7f020004;
        public static int ip_label = 0x7f020005;
        public static int manual_form = 0x7f020006;
        public static int manual_toggle = 0x7f020007;
        public static int qr_heading = 0x7f020008;
        public static int qr_help = 0x7f020009;
        public static int scan_qr = 0x7f02000a;

        private id() { }
    }

    public static final class layout {
        public static int connection_home = 0x7f030000;

        private layout() { }
    }

    public static final class mipmap {
        public static int remote_launcher = 0x7f040000;

        private mipmap() { }
    }
}
