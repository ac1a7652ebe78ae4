package com.ixraria.uilib;

public final class R {
    public static final class style {
        public static final int aosp_ampm_label          = 2131493278;
        public static final int aosp_time_label          = 2131493280;
        public static final int aosp_time_label_smaller  = 2131493281;
    }
    public static final class layout {
        public static final int radial_duration_header_label = 2130903303;
        public static final int radial_duration_picker_dialog = 2130903304;
        public static final int radial_time_header_label     = 2130903305;
        public static final int radial_time_picker_dialog    = 2130903306;
    }
    public static final class id {
        public static final int ampm_hitspace          = 2131755676;
        public static final int ampm_label             = 2131755677;
        public static final int center_view            = 2131755673;
        public static final int done_button            = 2131755672;
        public static final int hour_space             = 2131755674;
        public static final int hours                  = 2131755664;
        public static final int line                   = 2131755671;
        public static final int minutes                = 2131755665;
        public static final int minutes_space          = 2131755675;
        public static final int seconds                = 2131755667;
        public static final int separator              = 2131755470;
        public static final int separator2             = 2131755666;
        public static final int time_display           = 2131755663;
        public static final int time_display_background = 2131755669;
        public static final int time_picker            = 2131755670;
        public static final int time_picker_dialog     = 2131755668;
        public static final int title                  = 2131755114;
    }

    public static final class color {
        public static final int ampm_text_color                          = 2131689480;
        public static final int blue                                     = 2131689488;
        public static final int blue_focused                             = 2131689489;
        public static final int calendar_header                          = 2131689512;
        public static final int calendar_selected_date_text              = 2131689513;
        public static final int circle_background                        = 2131689519;
        public static final int dark_gray                                = 2131689543;
        public static final int darker_blue                              = 2131689544;
        public static final int date_picker_text_normal                  = 2131689547;
        public static final int date_picker_view_animator                = 2131689548;
        public static final int default_button_background_dark           = 2131689549;
        public static final int default_button_background_light          = 2131689550;
        public static final int default_button_background_pressed_dark   = 2131689551;
        public static final int default_button_background_pressed_light  = 2131689552;
        public static final int default_divider_color_dark               = 2131689553;
        public static final int default_divider_color_light              = 2131689554;
        public static final int default_keyboard_indicator_color_dark    = 2131689555;
        public static final int default_keyboard_indicator_color_light   = 2131689556;
        public static final int default_text_color_holo_dark             = 2131689558;
        public static final int default_text_color_holo_dark_disabled    = 2131689559;
        public static final int default_text_color_holo_light            = 2131689560;
        public static final int default_text_color_holo_light_disabled   = 2131689561;
        public static final int done_disabled_dark                       = 2131689578;
        public static final int done_text_color                          = 2131689742;
        public static final int done_text_color_dark                     = 2131689743;
        public static final int done_text_color_dark_disabled            = 2131689579;
        public static final int done_text_color_dark_normal              = 2131689580;
        public static final int done_text_color_disabled                 = 2131689581;
        public static final int done_text_color_normal                   = 2131689582;
        public static final int icon_color_green                         = 2131689597;
        public static final int icon_color_red                           = 2131689599;
        public static final int light_gray                               = 2131689623;
        public static final int line_background                          = 2131689628;
        public static final int line_dark                                = 2131689629;
        public static final int neutral_pressed                          = 2131689642;
        public static final int numbers_text_color                       = 2131689670;
        public static final int recurrence_bubble_text_normal            = 2131689682;
        public static final int recurrence_picker_background             = 2131689683;
        public static final int red                                      = 2131689684;
        public static final int red_focused                              = 2131689685;
        public static final int transparent                              = 2131689710;
        public static final int transparent_black                        = 2131689711;
        public static final int white                                    = 2131689712;
    }

    public static final class drawable {
        public static final int done_background_color                      = 2130837754;
        public static final int done_background_color_dark                 = 2130837755;
    }

    public static final class dimen {
        public static final int ampm_label_size                      = 2131427365;
        public static final int ampm_left_padding                    = 2131427366;
        public static final int body_font_padding                    = 2131427376;
        public static final int date_picker_component_width          = 2131427351;
        public static final int date_picker_header_height            = 2131427352;
        public static final int date_picker_header_text_size         = 2131427353;
        public static final int date_picker_view_animator_height     = 2131427354;
        public static final int date_viewpager_height                = 2131427334;
        public static final int day_number_select_circle_radius      = 2131427355;
        public static final int day_number_size                      = 2131427356;
        public static final int dialog_button_font_size              = 2131427521;
        public static final int dialpad_font_size                    = 2131427336;
        public static final int dialpad_font_size_ampm               = 2131427523;
        public static final int done_button_height                   = 2131427357;
        public static final int done_label_size                      = 2131427541;
        public static final int extra_time_label_margin              = 2131427385;
        public static final int footer_height                        = 2131427367;
        public static final int header_height                        = 2131427368;
        public static final int label_font_size                      = 2131427386;
        public static final int medium_date_font_size                = 2131427387;
        public static final int medium_expiration_font_size          = 2131427580;
        public static final int medium_font_padding                  = 2131427388;
        public static final int medium_font_size                     = 2131427389;
        public static final int medium_font_size_header              = 2131427581;
        public static final int medium_font_size_hms                 = 2131427390;
        public static final int minimum_margin_sides                 = 2131427391;
        public static final int minimum_margin_top_bottom            = 2131427392;
        public static final int month_day_label_text_size            = 2131427358;
        public static final int month_label_size                     = 2131427359;
        public static final int month_list_item_header_height        = 2131427360;
        public static final int month_select_circle_radius           = 2131427361;
        public static final int picker_dimen                         = 2131427395;
        public static final int recurrence_picker_height             = 2131427339;
        public static final int recurrence_picker_width              = 2131427340;
        public static final int selected_calendar_layout_height      = 2131427362;
        public static final int selected_date_day_size               = 2131427341;
        public static final int selected_date_month_size             = 2131427342;
        public static final int selected_date_year_size              = 2131427343;
        public static final int separator_padding                    = 2131427369;
        public static final int tablet_dialpad_font_size             = 2131427607;
        public static final int tablet_dialpad_font_size_ampm        = 2131427608;
        public static final int time_label_size                      = 2131427371;
        public static final int time_label_size_smaller              = 2131427610;
        public static final int timer_padding_left                   = 2131427611;
        public static final int year_label_height                    = 2131427363;
        public static final int year_label_text_size                 = 2131427364;
    }

    public static final class string {
        public static final int hour_picker_description     = 2131230791;
        public static final int minute_picker_description   = 2131230796;
        public static final int done_label                  = 2131230786;
        public static final int select_hours                = 2131230811;
        public static final int select_minutes              = 2131230812;

        public static final int time_placeholder             = 2131230816;

        public static final int selection_radius_multiplier                 = 2131231425;
        public static final int ampm_circle_radius_multiplier               = 2131231368;
        public static final int circle_radius_multiplier                    = 2131231372;
        public static final int circle_radius_multiplier_24HourMode         = 2131231373;
        public static final int numbers_radius_multiplier_inner             = 2131231421;
        public static final int numbers_radius_multiplier_normal            = 2131231422;
        public static final int numbers_radius_multiplier_outer             = 2131231423;
        public static final int text_size_multiplier_inner                  = 2131231427;
        public static final int text_size_multiplier_normal                 = 2131231428;
        public static final int text_size_multiplier_outer                  = 2131231429;

        public static final int regular_typeface                             = 2131231424;

        public static final int radial_numbers_typeface             = 2131230801;

        public static final int deleted_key                         = 2131230785;

        public static final int app_name                            = 2131231208;

        public static final int time_separator                          = 2131230817;
    }
}
