package com.minerix.easywebcam;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 0x7f010000;
        public static int font = 0x7f010004;
        public static int fontProviderAuthority = 0x7f010005;
        public static int fontProviderCerts = 0x7f010006;
        public static int fontProviderFetchStrategy = 0x7f010007;
        public static int fontProviderFetchTimeout = 0x7f010008;
        public static int fontProviderPackage = 0x7f010009;
        public static int fontProviderQuery = 0x7f01000a;
        public static int fontStyle = 0x7f01000b;
        public static int fontVariationSettings = 0x7f01000c;
        public static int fontWeight = 0x7f01000d;
        public static int ttcIndex = 0x7f010011;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f02000b;
        public static int notification_icon_bg_color = 0x7f02000c;
        public static int ripple_material_light = 0x7f02000d;
        public static int secondary_text_default_material_light = 0x7f02000e;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f030000;
        public static int compat_button_inset_vertical_material = 0x7f030001;
        public static int compat_button_padding_horizontal_material = 0x7f030002;
        public static int compat_button_padding_vertical_material = 0x7f030003;
        public static int compat_control_corner_material = 0x7f030004;
        public static int compat_notification_large_icon_max_height = 0x7f030005;
        public static int compat_notification_large_icon_max_width = 0x7f030006;
        public static int notification_action_icon_size = 0x7f030007;
        public static int notification_action_text_size = 0x7f030008;
        public static int notification_big_circle_margin = 0x7f030009;
        public static int notification_content_margin_start = 0x7f03000a;
        public static int notification_large_icon_height = 0x7f03000b;
        public static int notification_large_icon_width = 0x7f03000c;
        public static int notification_main_column_padding_top = 0x7f03000d;
        public static int notification_media_narrow_margin = 0x7f03000e;
        public static int notification_right_icon_size = 0x7f03000f;
        public static int notification_right_side_padding_top = 0x7f030010;
        public static int notification_small_icon_background_padding = 0x7f030011;
        public static int notification_small_icon_size_as_large = 0x7f030012;
        public static int notification_subtext_size = 0x7f030013;
        public static int notification_top_pad = 0x7f030014;
        public static int notification_top_pad_large_text = 0x7f030015;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f040015;
        public static int notification_bg = 0x7f040016;
        public static int notification_bg_low = 0x7f040017;
        public static int notification_bg_low_normal = 0x7f040018;
        public static int notification_bg_low_pressed = 0x7f040019;
        public static int notification_bg_normal = 0x7f04001a;
        public static int notification_bg_normal_pressed = 0x7f04001b;
        public static int notification_icon_background = 0x7f04001c;
        public static int notification_template_icon_bg = 0x7f04001d;
        public static int notification_template_icon_low_bg = 0x7f04001e;
        public static int notification_tile_bg = 0x7f04001f;
        public static int notify_panel_notification_icon_bg = 0x7f040020;

        private drawable() {}
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 0x7f050003;
        public static int accessibility_custom_action_0 = 0x7f050004;
        public static int accessibility_custom_action_1 = 0x7f050005;
        public static int accessibility_custom_action_10 = 0x7f050006;
        public static int accessibility_custom_action_11 = 0x7f050007;
        public static int accessibility_custom_action_12 = 0x7f050008;
        public static int accessibility_custom_action_13 = 0x7f050009;
        public static int accessibility_custom_action_14 = 0x7f05000a;
        public static int accessibility_custom_action_15 = 0x7f05000b;
        public static int accessibility_custom_action_16 = 0x7f05000c;
        public static int accessibility_custom_action_17 = 0x7f05000d;
        public static int accessibility_custom_action_18 = 0x7f05000e;
        public static int accessibility_custom_action_19 = 0x7f05000f;
        public static int accessibility_custom_action_2 = 0x7f050010;
        public static int accessibility_custom_action_20 = 0x7f050011;
        public static int accessibility_custom_action_21 = 0x7f050012;
        public static int accessibility_custom_action_22 = 0x7f050013;
        public static int accessibility_custom_action_23 = 0x7f050014;
        public static int accessibility_custom_action_24 = 0x7f050015;
        public static int accessibility_custom_action_25 = 0x7f050016;
        public static int accessibility_custom_action_26 = 0x7f050017;
        public static int accessibility_custom_action_27 = 0x7f050018;
        public static int accessibility_custom_action_28 = 0x7f050019;
        public static int accessibility_custom_action_29 = 0x7f05001a;
        public static int accessibility_custom_action_3 = 0x7f05001b;
        public static int accessibility_custom_action_30 = 0x7f05001c;
        public static int accessibility_custom_action_31 = 0x7f05001d;
        public static int accessibility_custom_action_4 = 0x7f05001e;
        public static int accessibility_custom_action_5 = 0x7f05001f;
        public static int accessibility_custom_action_6 = 0x7f050020;
        public static int accessibility_custom_action_7 = 0x7f050021;
        public static int accessibility_custom_action_8 = 0x7f050022;
        public static int accessibility_custom_action_9 = 0x7f050023;
        public static int action_container = 0x7f050024;
        public static int action_divider = 0x7f050025;
        public static int action_image = 0x7f050026;
        public static int action_text = 0x7f050027;
        public static int actions = 0x7f050028;
        public static int async = 0x7f05002b;
        public static int blocking = 0x7f05002d;
        public static int chronometer = 0x7f05002e;
        public static int dialog_button = 0x7f050030;
        public static int forever = 0x7f050031;
        public static int icon = 0x7f050032;
        public static int icon_group = 0x7f050033;
        public static int info = 0x7f050035;
        public static int italic = 0x7f050036;
        public static int line1 = 0x7f050038;
        public static int line3 = 0x7f050039;
        public static int none = 0x7f05003d;
        public static int normal = 0x7f05003e;
        public static int notification_background = 0x7f05003f;
        public static int notification_main_column = 0x7f050040;
        public static int notification_main_column_container = 0x7f050041;
        public static int right_icon = 0x7f050042;
        public static int right_side = 0x7f050043;
        public static int tag_accessibility_actions = 0x7f050045;
        public static int tag_accessibility_clickable_spans = 0x7f050046;
        public static int tag_accessibility_heading = 0x7f050047;
        public static int tag_accessibility_pane_title = 0x7f050048;
        public static int tag_screen_reader_focusable = 0x7f050049;
        public static int tag_transition_group = 0x7f05004a;
        public static int tag_unhandled_key_event_manager = 0x7f05004b;
        public static int tag_unhandled_key_listeners = 0x7f05004c;
        public static int text = 0x7f05004d;
        public static int text2 = 0x7f05004e;
        public static int time = 0x7f05004f;
        public static int title = 0x7f050050;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f060001;

        private integer() {}
    }

    public static final class layout {
        public static int custom_dialog = 0x7f070001;
        public static int notification_action = 0x7f070005;
        public static int notification_action_tombstone = 0x7f070006;
        public static int notification_template_custom_big = 0x7f070007;
        public static int notification_template_icon_group = 0x7f070008;
        public static int notification_template_part_chronometer = 0x7f070009;
        public static int notification_template_part_time = 0x7f07000a;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a000a;
        public static int status_bar_notification_info_overflow = 0x7f0a0021;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f0b0001;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0b0002;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0b0003;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0b0004;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0b0005;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0b0009;
        public static int Widget_Compat_NotificationActionText = 0x7f0b000a;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {
                0x010101a5, 0x0101031f, 0x7f010000
        };
        public static int[] FontFamily = {
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a
        };
        public static int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
                0x01010570, 0x7f010004, 0x7f01000b, 0x7f01000c,
                0x7f01000d, 0x7f010011
        };
        public static int[] GradientColor = {
                0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
                0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
                0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static int[] GradientColorItem = {
                0x010101a5, 0x01010514
        };

        private styleable() {}
    }
}
