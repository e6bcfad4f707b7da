package com.google.vr.widgets.common;

public final class R {
    public static final class style {
        public static final int ControlButton = 2131362014;
    }

    public static final class layout {
        public static final int ui_view_embed = 2130969018;
    }

    public static final class id {
        public static final int control_layout = 2131691492;
        public static final int fullscreen_back_button = 2131691490;
        public static final int fullscreen_button = 2131691494;
        public static final int info_button = 2131691491;
        public static final int vr_mode_button = 2131691493;
        public static final int vrwidget_inner_view = 2131689497;
    }

    public static final class drawable {
        public static final int quantum_ic_arrow_back_white_24 = 2130838268;
        public static final int quantum_ic_cardboard_white_24 = 2130838271;
        public static final int quantum_ic_fullscreen_white_24 = 2130838272;
        public static final int quantum_ic_info_white_24 = 2130838273;
    }

    public static final class dimen {
        public static final int button_padding = 2131296358;
    }
}
