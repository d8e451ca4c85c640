package com.lanletia.sync;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background   = 0x7f050008;
        public static int ic_launcher_foreground   = 0x7f050009;
        public static int ic_launcher_monochrome   = 0x7f05000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
