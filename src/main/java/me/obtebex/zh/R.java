package me.obtebex.zh;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int GameTheme = 0x7f0e00a1;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050036;

        public static int boot_bg = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f07005d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
}
