package io.github.quademex.yichuan;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034207;
        private color() {}
    }

    public static final class drawable {
        public static int ic_github_mark = 2131165329;
        public static int ic_playback_note = 2131165339;
        public static int ic_stat_convert = 2131165341;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_fg = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886086;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        private string() {}
    }

    public static final class style {
        public static int Theme_ShareApp = 2131755860;
        private style() {}
    }
}
