package com.daltafen.meetingreminder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background    = 2131034141;
        public static int colorAccent   = 2131034156;
        public static int colorPrimary  = 2131034157;
        public static int colorPrimaryDark = 2131034158;
        public static int white         = 2131034216;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_blue              = 2131165263;
        public static int btn_green_circle      = 2131165268;
        public static int btn_red_circle        = 2131165273;
        public static int card_bg               = 2131165274;
        public static int ic_notification       = 2131165302;
        public static int input_bg              = 2131165303;
        public static int pulse_circle          = 2131165317;
    }

    public static final class id {
        private id() {}
        public static int btn_dismiss       = 2131230788;
        public static int btn_join          = 2131230789;
        public static int btn_submit        = 2131230790;
        public static int btn_subscribe     = 2131230791;
        public static int btn_unregister    = 2131230792;
        public static int et_koid           = 2131230811;
        public static int et_name           = 2131230812;
        public static int et_reason         = 2131230813;
        public static int iv_bell           = 2131230829;
        public static int iv_thumb          = 2131230830;
        public static int layout_done       = 2131230831;
        public static int layout_form       = 2131230832;
        public static int progress          = 2131230850;
        public static int pulse1            = 2131230853;
        public static int pulse2            = 2131230854;
        public static int pulse3            = 2131230855;
        public static int tv_app_msg        = 2131230911;
        public static int tv_body           = 2131230912;
        public static int tv_char_count     = 2131230913;
        public static int tv_done_date      = 2131230914;
        public static int tv_done_device    = 2131230915;
        public static int tv_done_koid      = 2131230916;
        public static int tv_done_name      = 2131230917;
        public static int tv_done_status    = 2131230918;
        public static int tv_gps_status     = 2131230919;
        public static int tv_perm_warning   = 2131230920;
        public static int tv_photo_status   = 2131230921;
        public static int tv_status         = 2131230922;
        public static int tv_timer          = 2131230923;
        public static int tv_title          = 2131230924;
    }

    public static final class layout {
        private layout() {}
        public static int activity_dismiss  = 2131427356;
        public static int activity_main     = 2131427357;
        public static int activity_ring     = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher           = 2131492864;
        public static int ic_launcher_round     = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name                              = 2131623964;
        public static int gcm_defaultSenderId                   = 2131623991;
        public static int google_api_key                        = 2131623992;
        public static int google_app_id                         = 2131623993;
        public static int google_crash_reporting_api_key        = 2131623994;
        public static int google_storage_bucket                 = 2131623995;
        public static int project_id                            = 2131623996;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
}
