package com.galvozo.oa;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_bg = 2131034165;
        private color() {}
    }
    public static final class drawable {
        public static int bg_badge = 2131165263;
        public static int bg_btn   = 2131165264;
        public static int bg_card  = 2131165265;
        public static int bg_hero  = 2131165266;
        public static int bg_icon_blue   = 2131165267;
        public static int bg_icon_green  = 2131165268;
        public static int bg_icon_orange = 2131165269;
        public static int bg_icon_purple = 2131165270;
        public static int bg_input       = 2131165271;
        public static int bg_logout      = 2131165272;
        public static int bg_ok          = 2131165273;
        public static int bg_price       = 2131165274;
        public static int ic_launcher_foreground = 2131165289;
        public static int ic_notify = 2131165290;
        private drawable() {}
    }
    public static final class id {
        public static int badge_pending = 2131230782;
        public static int btn_action    = 2131230786;
        public static int btn_check_update = 2131230787;
        public static int btn_logout    = 2131230788;
        public static int btn_submit    = 2131230789;
        public static int card_apply    = 2131230791;
        public static int card_apps     = 2131230792;
        public static int card_myapps   = 2131230793;
        public static int card_pending  = 2131230794;
        public static int et_account    = 2131230811;
        public static int et_pass       = 2131230812;
        public static int et_reg_pass   = 2131230813;
        public static int et_reg_pass2  = 2131230814;
        public static int et_reg_phone  = 2131230815;
        public static int et_remark     = 2131230816;
        public static int img_donate    = 2131230829;
        public static int list_container = 2131230835;
        public static int login_form    = 2131230837;
        public static int menu_grid     = 2131230838;
        public static int reg_form      = 2131230854;
        public static int rg_hours      = 2131230856;
        public static int switch_link   = 2131230886;
        public static int tv_account    = 2131230911;
        public static int tv_price      = 2131230912;
        public static int tv_version_info = 2131230913;
        private id() {}
    }
    public static final class layout {
        public static int activity_apps     = 2131427356;
        public static int activity_login    = 2131427357;
        public static int activity_main     = 2131427358;
        public static int activity_my_apps  = 2131427359;
        public static int activity_pending  = 2131427360;
        public static int activity_vpn_apply = 2131427361;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name   = 2131558428;
        public static int home_url   = 2131558436;
        private string() {}
    }
    public static final class style {
        public static int AppTheme   = 2131623941;
        public static int MenuCard   = 2131624098;
        public static int MenuIcon   = 2131624099;
        public static int MenuSub    = 2131624100;
        public static int MenuTitle  = 2131624101;
        public static int PriceTag   = 2131624112;
        private style() {}
    }
}
