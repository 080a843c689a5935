package androidx.core;

public final class R {

    public static final class attr {
        public static final int alpha = 2130772153;
        public static final int font = 2130772179;
        public static final int fontProviderAuthority = 2130772172;
        public static final int fontProviderCerts = 2130772175;
        public static final int fontProviderFetchStrategy = 2130772176;
        public static final int fontProviderFetchTimeout = 2130772177;
        public static final int fontProviderPackage = 2130772173;
        public static final int fontProviderQuery = 2130772174;
        public static final int fontStyle = 2130772178;
        public static final int fontVariationSettings = 2130772181;
        public static final int fontWeight = 2130772180;
        public static final int ttcIndex = 2130772182;
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131492864;
        public static final int notification_icon_bg_color = 2131492923;
        public static final int ripple_material_light = 2131492937;
        public static final int secondary_text_default_material_light = 2131492939;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296338;
        public static final int compat_button_inset_vertical_material = 2131296339;
        public static final int compat_button_padding_horizontal_material = 2131296340;
        public static final int compat_button_padding_vertical_material = 2131296341;
        public static final int compat_control_corner_material = 2131296342;
        public static final int compat_notification_large_icon_max_height = 2131296343;
        public static final int compat_notification_large_icon_max_width = 2131296344;
        public static final int notification_action_icon_size = 2131296360;
        public static final int notification_action_text_size = 2131296361;
        public static final int notification_big_circle_margin = 2131296362;
        public static final int notification_content_margin_start = 2131296274;
        public static final int notification_large_icon_height = 2131296363;
        public static final int notification_large_icon_width = 2131296364;
        public static final int notification_main_column_padding_top = 2131296275;
        public static final int notification_media_narrow_margin = 2131296276;
        public static final int notification_right_icon_size = 2131296365;
        public static final int notification_right_side_padding_top = 2131296272;
        public static final int notification_small_icon_background_padding = 2131296366;
        public static final int notification_small_icon_size_as_large = 2131296367;
        public static final int notification_subtext_size = 2131296368;
        public static final int notification_top_pad = 2131296369;
        public static final int notification_top_pad_large_text = 2131296370;
    }
    public static final class drawable {
        public static final int notification_action_background = 2130837639;
        public static final int notification_bg = 2130837640;
        public static final int notification_bg_low = 2130837641;
        public static final int notification_bg_low_normal = 2130837642;
        public static final int notification_bg_low_pressed = 2130837643;
        public static final int notification_bg_normal = 2130837644;
        public static final int notification_bg_normal_pressed = 2130837645;
        public static final int notification_icon_background = 2130837646;
        public static final int notification_template_icon_bg = 2130837663;
        public static final int notification_template_icon_low_bg = 2130837664;
        public static final int notification_tile_bg = 2130837647;
        public static final int notify_panel_notification_icon_bg = 2130837648;
    }
    public static final class id {
        public static final int action_container = 2131558549;
        public static final int action_divider = 2131558556;
        public static final int action_image = 2131558550;
        public static final int action_text = 2131558551;
        public static final int actions = 2131558564;
        public static final int async = 2131558455;
        public static final int blocking = 2131558456;
        public static final int chronometer = 2131558561;
        public static final int forever = 2131558457;
        public static final int icon = 2131558494;
        public static final int icon_group = 2131558565;
        public static final int info = 2131558562;
        public static final int italic = 2131558458;
        public static final int line1 = 2131558407;
        public static final int line3 = 2131558408;
        public static final int normal = 2131558423;
        public static final int notification_background = 2131558563;
        public static final int notification_main_column = 2131558558;
        public static final int notification_main_column_container = 2131558557;
        public static final int right_icon = 2131558566;
        public static final int right_side = 2131558559;
        public static final int tag_transition_group = 2131558414;
        public static final int tag_unhandled_key_event_manager = 2131558415;
        public static final int tag_unhandled_key_listeners = 2131558416;
        public static final int text = 2131558417;
        public static final int text2 = 2131558418;
        public static final int time = 2131558560;
        public static final int title = 2131558420;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131623945;
    }
    public static final class layout {
        public static final int notification_action = 2130968607;
        public static final int notification_action_tombstone = 2130968608;
        public static final int notification_template_custom_big = 2130968615;
        public static final int notification_template_icon_group = 2130968616;
        public static final int notification_template_part_chronometer = 2130968620;
        public static final int notification_template_part_time = 2130968621;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230757;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361907;
        public static final int TextAppearance_Compat_Notification_Info = 2131361908;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131362045;
        public static final int TextAppearance_Compat_Notification_Time = 2131361911;
        public static final int TextAppearance_Compat_Notification_Title = 2131361913;
        public static final int Widget_Compat_NotificationActionContainer = 2131361915;
        public static final int Widget_Compat_NotificationActionText = 2131361916;
    }
    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = {
            16843173, 16843551,  2130772153
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 6;
        public static final int FontFamilyFont_fontStyle = 5;
        public static final int FontFamilyFont_fontVariationSettings = 8;
        public static final int FontFamilyFont_fontWeight = 7;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143, 16844144,  2130772178, 2130772179, 2130772180, 2130772181, 2130772182
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamily = {
            2130772172, 2130772173, 2130772174, 2130772175, 2130772176, 2130772177
        };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {
            16843173, 16844052
        };
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };
    }
}
