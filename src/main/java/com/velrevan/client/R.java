package com.velrevan.client;

public final class R {
    private R() {}

    public static final class string {
        public static int update_url = 0x7f030000;

        private string() {}
    }

    public static final class bool {
        public static int self_update = 0x7f010000;

        private bool() {}
    }

    public static final class xml {
        public static int network_security = 0x7f040000;

        private xml() {}
    }

    public static final class drawable {
        public static int update_bg = 0x7f020008;
        public static int app_icon = 0x7f020000;

        public static int sv_panel = 0x7f020004;
        public static int sv_title = 0x7f020007;
        public static int sv_btn = 0x7f020001;
        public static int sv_btn_on = 0x7f020002;
        public static int sv_row = 0x7f020005;
        public static int sv_row_on = 0x7f020006;
        public static int sv_mark = 0x7f020003;

        private drawable() {}
    }
}
