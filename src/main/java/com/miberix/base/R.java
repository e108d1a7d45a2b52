package com.miberix.base;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034209;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165277;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int error_generic = 2131558443;
        public static int error_invalid_url = 2131558444;
        public static int error_network = 2131558445;
        public static int error_no_app_found = 2131558446;
        public static int error_no_dialer = 2131558447;
        public static int error_no_email = 2131558448;
        public static int error_no_telegram = 2131558449;
        public static int error_no_whatsapp = 2131558450;
        public static int error_title = 2131558451;
        public static int exit_message = 2131558452;
        public static int btn_retry = 2131558430;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Base = 2131624206;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {
        }
    }
}
