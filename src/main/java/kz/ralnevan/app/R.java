package kz.ralnevan.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int ink = 2131034210;
        public static int muted = 2131034865;
        public static int nav_idle = 2131034866;
        public static int white = 2131034891;

        private color() {}
    }

    public static final class drawable {
        public static int ic_account = 2131165320;
        public static int ic_back = 2131165322;
        public static int ic_cart = 2131165329;
        public static int ic_catalog = 2131165330;
        public static int ic_forward = 2131165333;
        public static int ic_home = 2131165334;
        public static int ic_offline = 2131165343;
        public static int ic_reload = 2131165344;
        public static int ic_share = 2131165346;
        public static int logo_mark = 2131165349;
        public static int progress_brand = 2131165422;

        private drawable() {}
    }

    public static final class id {
        public static int error = 2131230876;
        public static int nav_account = 2131230993;
        public static int nav_cart = 2131230994;
        public static int nav_catalog = 2131230995;
        public static int nav_home = 2131230996;
        public static int progress = 2131231044;
        public static int retry = 2131231051;
        public static int swipe = 2131231115;
        public static int web = 2131231177;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int cart_soon = 2131689515;
        public static int nav_account = 2131689628;
        public static int nav_cart = 2131689629;
        public static int nav_catalog = 2131689630;
        public static int nav_home = 2131689631;
        public static int no_app = 2131689632;
        public static int offline_message = 2131689633;
        public static int offline_title = 2131689634;
        public static int press_again_to_exit = 2131689640;
        public static int retry = 2131689641;

        private string() {}
    }

    public static final class style {
        public static int NavButton = 2131755325;
        public static int Theme_RalneVan = 2131755644;
        public static int Theme_RalneVan_Splash = 2131755645;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {}
    }
}
