package pl.selrobex;

/** Application-level resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165292;
        public static int ic_launcher_foreground = 2131165293;
        public static int ic_launcher_monochrome = 2131165294;
        public static int ic_notification = 2131165295;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
