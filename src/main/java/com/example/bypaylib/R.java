package com.example.bypaylib;

public final class R {

    public static final class color {
        public static final int black = 2131034142;
        public static final int bypay_payinfo_textviewdes = 2131034151;
        public static final int bypay_paytitle_line = 2131034152;
        public static final int bypay_paytitle_textvieworder = 2131034153;
        public static final int green = 2131034165;
        public static final int pink = 2131034183;
        public static final int white = 2131034206;
        private color() {
        }
    }

    public static final class drawable {
        public static final int by_pay_icon_h5_xx = 2131165268;
        public static final int by_pay_loading = 2131165269;
        public static final int by_pay_loadingshape = 2131165270;
        public static final int by_pay_mainshape = 2131165271;
        public static final int by_pay_progressbar_rotate = 2131165272;
        private drawable() {
        }
    }

    public static final class id {
        public static final int by_webview = 2131230755;
        private id() {
        }
    }

    public static final class layout {
        public static final int by_bypay_h5view = 2131361820;
        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492903;
        public static final int bypay_pay_infodes = 2131492904;
        public static final int bypay_pay_infoprice = 2131492905;
        public static final int bypay_pay_title = 2131492906;
        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;
        public static final int BYDialogTheme = 2131558407;
        private style() {
        }
    }

    private R() {
    }
}
