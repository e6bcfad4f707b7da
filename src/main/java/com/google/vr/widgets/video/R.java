package com.google.vr.widgets.video;

public final class R {
    public static final class style {
        public static final int ControlButton = 2131362014;
        public static final int GvrDialogTheme = 2131361931;
        public static final int UiButton = 2131362107;
    }

    public static final class string {
        public static final int back_button_content_description = 2131230741;
        public static final int cancel_button = 2131230742;
        public static final int dialog_message_no_cardboard = 2131230743;
        public static final int dialog_message_setup = 2131230744;
        public static final int dialog_title = 2131230745;
        public static final int dialog_title_warning = 2131230746;
        public static final int dialog_vr_core_not_enabled = 2131230747;
        public static final int dialog_vr_core_not_installed = 2131230748;
        public static final int go_to_playstore_button = 2131230749;
        public static final int go_to_vr_listeners_settings_button = 2131230750;
        public static final int gvr_vr_mode_component = 2131231083;
        public static final int no_browser_text = 2131230751;
        public static final int place_your_phone_into_cardboard = 2131230752;
        public static final int place_your_viewer_into_viewer_format = 2131230753;
        public static final int settings_button_content_description = 2131230754;
        public static final int setup_button = 2131230755;
        public static final int switch_viewer_action = 2131230756;
        public static final int switch_viewer_prompt = 2131230757;
    }

    public static final class layout {
        public static final int back_button = 2130968736;
        public static final int transition_view = 2130968955;
        public static final int ui_layer = 2130969016;
        public static final int ui_layer_with_portrait_support = 2130969017;
        public static final int ui_view_embed = 2130969018;
    }

    public static final class id {
        public static final int back_button = 2131691321;
        public static final int control_layout = 2131691492;
        public static final int divider = 2131691327;
        public static final int fullscreen_back_button = 2131691490;
        public static final int fullscreen_button = 2131691494;
        public static final int info_button = 2131691491;
        public static final int transition_bottom_frame = 2131691325;
        public static final int transition_frame = 2131691320;
        public static final int transition_icon = 2131691323;
        public static final int transition_question_text = 2131691326;
        public static final int transition_switch_action = 2131691328;
        public static final int transition_text = 2131691324;
        public static final int transition_top_frame = 2131691322;
        public static final int ui_alignment_marker = 2131691488;
        public static final int ui_back_button = 2131691487;
        public static final int ui_settings_icon = 2131691489;
        public static final int vr_mode_button = 2131691493;
        public static final int vrwidget_inner_view = 2131689497;
    }

    public static final class drawable {
        public static final int ic_settings_48dp = 2130838031;
        public static final int quantum_ic_arrow_back_white_24 = 2130838268;
        public static final int quantum_ic_arrow_downward_white_24 = 2130838269;
        public static final int quantum_ic_arrow_upward_white_24 = 2130838270;
        public static final int quantum_ic_cardboard_white_24 = 2130838271;
        public static final int quantum_ic_fullscreen_white_24 = 2130838272;
        public static final int quantum_ic_info_white_24 = 2130838273;
        public static final int quantum_ic_settings_white_24 = 2130838274;
        public static final int rippleable = 2130838275;
        public static final int transition = 2130838528;
    }

    public static final class dimen {
        public static final int alignment_marker_margin = 2131296356;
        public static final int alignment_marker_thickness = 2131296357;
        public static final int button_padding = 2131296358;
        public static final int transition_bottom_bar_height = 2131296295;
    }

    public static final class color {
        public static final int alignment_marker_color = 2131558424;
        public static final int white_transparent = 2131558607;
    }
}
