package com.zalvatia.wsqlibrary;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int ChooseSaveImageFormatSpinner = 2131230724;
        public static final int ChooseSaveImageFormattextView = 2131230725;
        public static final int OpenButton = 2131230729;
        public static final int SaveButton = 2131230735;
        public static final int filenameLabelTextView = 2131230906;
        public static final int filenameTextView = 2131230907;
        public static final int imageHeightEditTextNumber = 2131230940;
        public static final int imageHeightTextView = 2131230941;
        public static final int imageView = 2131230942;
        public static final int imageWidthEditTextNumber = 2131230943;
        public static final int imageWidthTextView = 2131230944;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_WSQLibrary = 2131755581;

        private style() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034683;
        public static final int purple_500 = 2131034684;
        public static final int purple_700 = 2131034685;
        public static final int teal_200 = 2131034699;
        public static final int teal_700 = 2131034700;
        public static final int white = 2131034706;

        private color() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }
}
