package com.brironor.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_monochrome = 0x7f0c0003;
        private mipmap(){}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f070066;
        public static int widget_background = 0x7f070077;
        public static int itb_logo = 0x7f070067;
        private drawable(){}
    }

    public static final class layout {
        public static int widget_brironor = 0x7f0b002a;
        private layout(){}
    }

    public static final class id {
        public static int widget_new_note = 0x7f0800bd;
        public static int widget_title    = 0x7f0800bf;
        public static int widget_subtitle = 0x7f0800be;
        private id(){}
    }

    public static final class xml {
        public static int widget_brironor_info = 0x7f100001;
        public static int file_paths           = 0x7f100000;
        private xml(){}
    }

    public static final class string {
        public static int app_name               = 0x7f0d001c;
        public static int pin                    = 0x7f0d001f;
        public static int pin_confirm            = 0x7f0d0020;
        public static int brand_name            = 0x7f0d001e;
        public static int brand_claim           = 0x7f0d001d;
        private string(){}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050036;
        private color(){}
    }

    public static final class style {
        public static int Theme_BriroNor      = 0x7f0e010f;
        private style(){}
    }
}
