package com.bralevo.installer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int primary_background_color = 2130837506;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2130903040;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int back = 2130968576;

        public static int back_arrow = 2130968577;

        public static int button_selector = 2130968578;

        public static int default_installer_icon = 2130968579;

        public static int ic_launcher = 2130968580;

        public static int layer_list_progress = 2130968581;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_bar = 2131034145;

        public static int background = 2131034152;

        public static int btn_back = 2131034154;

        public static int btn_close = 2131034155;

        public static int btn_download = 2131034156;

        public static int btn_ok = 2131034157;

        public static int fragmentContainer = 2131034161;

        public static int iv_installer_icon = 2131034166;

        public static int main_screen_holder = 2131034169;

        public static int pb_check_for_update = 2131034174;

        public static int pb_loading = 2131034175;

        public static int permissions_tv = 2131034176;

        public static int rl_checking_for_updates = 2131034179;

        public static int rl_empty_screen = 2131034180;

        public static int rl_install_screen = 2131034181;

        public static int rl_loading_screen = 2131034182;

        public static int rl_start_screen = 2131034183;

        public static int settings_button = 2131034184;

        public static int tv_checking_for_updates = 2131034197;

        public static int tv_explanation = 2131034198;

        public static int tv_licensee = 2131034199;

        public static int tv_loading = 2131034200;

        public static int tv_support_install_screen = 2131034201;

        public static int tv_support_start_screen = 2131034202;

        public static int tv_updates_text = 2131034203;

        public static int wv_support = 2131034204;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_support = 2131165185;

        public static int main = 2131165186;

        public static int permissions = 2131165193;

        public static int view_checking_for_update_screen = 2131165194;

        public static int view_empty_screen = 2131165195;

        public static int view_install_screen = 2131165196;

        public static int view_loading_screen = 2131165197;

        public static int view_start_screen = 2131165198;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131230720;

        public static int checking_for_updates = 2131230721;

        public static int downloading_updates = 2131230722;

        public static int error_processing_updates = 2131230723;

        public static int explanatory_text = 2131230724;

        public static int invalid_update = 2131230725;

        public static int loading = 2131230726;

        public static int network_is_not_available = 2131230727;

        public static int ok = 2131230728;

        public static int retry = 2131230729;

        public static int support = 2131230731;

        public static int support_underlined = 2131230732;

        public static int update_config_file = 2131230733;

        public static int updates_downloaded = 2131230734;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }

    public static final class xml {
        public static int filepaths = 2131427328;

        public static int progress = 2131427329;

        private xml() {
        }
    }
}
