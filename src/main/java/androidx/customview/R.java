package androidx.customview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130771968;
        public static int font = 2130771974;
        public static int fontProviderAuthority = 2130771975;
        public static int fontProviderCerts = 2130771976;
        public static int fontProviderFetchStrategy = 2130771978;
        public static int fontProviderFetchTimeout = 2130771979;
        public static int fontProviderPackage = 2130771980;
        public static int fontProviderQuery = 2130771981;
        public static int fontStyle = 2130771983;
        public static int fontVariationSettings = 2130771984;
        public static int fontWeight = 2130771985;
        public static int ttcIndex = 2130771995;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2130837509;
        public static int notification_icon_bg_color = 2130837510;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2130903040;
        public static int compat_button_inset_vertical_material = 2130903041;
        public static int compat_button_padding_horizontal_material = 2130903042;
        public static int compat_button_padding_vertical_material = 2130903043;
        public static int compat_control_corner_material = 2130903044;
        public static int compat_notification_large_icon_max_height = 2130903045;
        public static int compat_notification_large_icon_max_width = 2130903046;
        public static int notification_action_icon_size = 2130903053;
        public static int notification_action_text_size = 2130903054;
        public static int notification_big_circle_margin = 2130903055;
        public static int notification_content_margin_start = 2130903056;
        public static int notification_large_icon_height = 2130903057;
        public static int notification_large_icon_width = 2130903058;
        public static int notification_main_column_padding_top = 2130903059;
        public static int notification_media_narrow_margin = 2130903060;
        public static int notification_right_icon_size = 2130903061;
        public static int notification_right_side_padding_top = 2130903062;
        public static int notification_small_icon_background_padding = 2130903063;
        public static int notification_small_icon_size_as_large = 2130903064;
        public static int notification_subtext_size = 2130903065;
        public static int notification_top_pad = 2130903066;
        public static int notification_top_pad_large_text = 2130903067;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2130968662;
        public static int notification_bg = 2130968663;
        public static int notification_bg_low = 2130968664;
        public static int notification_bg_low_normal = 2130968665;
        public static int notification_bg_low_pressed = 2130968666;
        public static int notification_bg_normal = 2130968667;
        public static int notification_bg_normal_pressed = 2130968668;
        public static int notification_icon_background = 2130968669;
        public static int notification_template_icon_bg = 2130968671;
        public static int notification_template_icon_low_bg = 2130968672;
        public static int notification_tile_bg = 2130968673;
        public static int notify_panel_notification_icon_bg = 2130968674;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131034146;
        public static int action_divider = 2131034147;
        public static int action_image = 2131034148;
        public static int action_text = 2131034149;
        public static int actions = 2131034150;
        public static int async = 2131034151;
        public static int blocking = 2131034152;
        public static int chronometer = 2131034155;
        public static int forever = 2131034161;
        public static int icon = 2131034163;
        public static int icon_group = 2131034164;
        public static int info = 2131034165;
        public static int italic = 2131034167;
        public static int line1 = 2131034169;
        public static int line3 = 2131034170;
        public static int normal = 2131034173;
        public static int notification_background = 2131034174;
        public static int notification_main_column = 2131034175;
        public static int notification_main_column_container = 2131034176;
        public static int right_icon = 2131034179;
        public static int right_side = 2131034180;
        public static int tag_transition_group = 2131034193;
        public static int tag_unhandled_key_event_manager = 2131034194;
        public static int tag_unhandled_key_listeners = 2131034195;
        public static int text = 2131034197;
        public static int text2 = 2131034198;
        public static int time = 2131034199;
        public static int title = 2131034200;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131099649;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 2131165195;
        public static int notification_action_tombstone = 2131165196;
        public static int notification_template_custom_big = 2131165203;
        public static int notification_template_icon_group = 2131165204;
        public static int notification_template_part_chronometer = 2131165208;
        public static int notification_template_part_time = 2131165209;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131361844;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131427329;
        public static int TextAppearance_Compat_Notification_Info = 2131427330;
        public static int TextAppearance_Compat_Notification_Line2 = 2131427332;
        public static int TextAppearance_Compat_Notification_Time = 2131427335;
        public static int TextAppearance_Compat_Notification_Title = 2131427337;
        public static int Widget_Compat_NotificationActionContainer = 2131427339;
        public static int Widget_Compat_NotificationActionText = 2131427340;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int[] GradientColorItem;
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

        static {
            int[] values = new int[]{16843173, 16843551, 16844359, 2130771968, 2130771986};
            ColorStateListItem = values;
            values = new int[]{2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982};
            FontFamily = values;
            values = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130771974, 2130771983, 2130771984, 2130771985, 2130771995};
            FontFamilyFont = values;
            values = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColor = values;
            values = new int[]{16843173, 16844052};
            GradientColorItem = values;
        }
    }
}
