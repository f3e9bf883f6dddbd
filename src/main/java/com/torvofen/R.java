package com.torvofen;

/** Resource IDs */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f050040;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_tile = 0x7f070072;
    }

    public static final class string {
        private string() {}
        public static int service_description = 0x7f0d0036;
    }

    public static final class xml {
        private xml() {}
        public static int hunt_service = 0x7f100000;
        public static int shared_files = 0x7f100001;
    }
}
