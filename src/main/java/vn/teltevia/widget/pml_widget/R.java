package vn.teltevia.widget.pml_widget;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int bg_card_dark = 2131165272;
        public static int bg_card_light = 2131165273;
        public static int bg_flip_dark = 2131165274;
        public static int bg_flip_light = 2131165275;
        public static int bg_today_pill = 2131165276;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int launch_background = 2131165336;
        public static int prog_amber = 2131165351;
        public static int prog_cyan = 2131165352;
        public static int prog_green = 2131165353;
        public static int prog_purple = 2131165354;
    }
    public static final class id {
        private id() {}
        public static int area_clock = 2131230788;
        public static int area_forecast = 2131230789;
        public static int area_system = 2131230790;
        public static int area_weather = 2131230791;
        public static int area_week = 2131230792;
        public static int btn_refresh = 2131230799;
        public static int card_battery = 2131230801;
        public static int card_ram = 2131230802;
        public static int card_storage = 2131230803;
        public static int card_temp = 2131230804;
        public static int card_weather = 2131230805;
        public static int fc_day_0 = 2131230925;
        public static int fc_day_1 = 2131230926;
        public static int fc_day_2 = 2131230927;
        public static int fc_day_3 = 2131230928;
        public static int fc_icon_0 = 2131230929;
        public static int fc_icon_1 = 2131230930;
        public static int fc_icon_2 = 2131230931;
        public static int fc_icon_3 = 2131230932;
        public static int fc_temp_0 = 2131230933;
        public static int fc_temp_1 = 2131230934;
        public static int fc_temp_2 = 2131230935;
        public static int fc_temp_3 = 2131230936;
        public static int flip_box_hour = 2131230940;
        public static int flip_box_minute = 2131230941;
        public static int iv_weather_icon = 2131230961;
        public static int lbl_battery = 2131230962;
        public static int lbl_ram = 2131230963;
        public static int lbl_storage = 2131230964;
        public static int lbl_temp = 2131230965;
        public static int pb_battery = 2131230987;
        public static int pb_ram = 2131230988;
        public static int pb_storage = 2131230989;
        public static int pb_temp = 2131230990;
        public static int tv_battery = 2131231078;
        public static int tv_clock = 2131231079;
        public static int tv_clock_hour = 2131231080;
        public static int tv_clock_minute = 2131231081;
        public static int tv_date = 2131231082;
        public static int tv_flip_colon = 2131231083;
        public static int tv_location = 2131231084;
        public static int tv_lunar = 2131231085;
        public static int tv_ram = 2131231086;
        public static int tv_storage = 2131231087;
        public static int tv_temp = 2131231088;
        public static int tv_weather_desc = 2131231089;
        public static int tv_weather_temp = 2131231090;
        public static int week_day_0 = 2131231100;
        public static int week_day_1 = 2131231101;
        public static int week_day_2 = 2131231102;
        public static int week_day_3 = 2131231103;
        public static int week_day_4 = 2131231104;
        public static int week_day_5 = 2131231105;
        public static int week_day_6 = 2131231106;
        public static int widget_bg_image = 2131231108;
        public static int widget_root = 2131231109;
    }
    public static final class layout {
        private layout() {}
        public static int widget_layout_classic = 2131428548;
        public static int widget_layout_combined = 2131428549;
        public static int widget_layout_htc = 2131428550;
        public static int widget_layout_simple = 2131428551;
        public static int widget_layout_system = 2131428552;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689665;
        public static int NormalTheme = 2131689666;
    }
    public static final class xml {
        private xml() {}
        public static int pml_widget_info = 2131820544;
    }
}
