package com.dalvavex.ta;

/**
 * Application resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050025;
        public static int white = 0x7f05030c;
        public static int bg_dark = 0x7f050024;
        public static int surface_glass = 0x7f050303;
        public static int accent_cyan = 0x7f050019;
        public static int accent_purple = 0x7f05001d;
        public static int accent_green = 0x7f05001a;
        public static int ic_launcher_background = 0x7f050064;

        private color() {}
    }

    public static final class style {
        public static int Theme_TA = 0x7f100274;

        private style() {}
    }

    public static final class id {
        public static int webView = 0x7f0801ed;
        public static int swipeRefresh = 0x7f0801ad;
        public static int loadingCover = 0x7f0800f1;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int bg_error_card = 0x7f070079;
        public static int bg_login_card = 0x7f07007a;
        public static int ic_ta_logo = 0x7f07009d;
        public static int ic_ctak_logo = 0x7f070091;
        public static int ic_ctak_logo_full = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001d;
        public static int app_tagline = 0x7f0f001e;
        public static int app_full_name = 0x7f0f001c;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }
}
