package net.brinotec.wp_iptv;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int metaButtonBarButtonStyle = 2130969054;
        public static int metaButtonBarStyle = 2130969055;

        private attr() {
        }
    }

    public static final class color {
        public static int ColorPrimaryGrey = 2131099648;
        public static int background_material_dark = 2131099680;
        public static int black_overlay = 2131099682;
        public static int btn_menu_bg = 2131099689;
        public static int colorAccent = 2131099692;
        public static int colorBgTitleBar = 2131099693;
        public static int colorPrimary = 2131099694;
        public static int colorPrimaryDark = 2131099695;
        public static int colorPrimaryDarkT30 = 2131099696;
        public static int colorPrimarySelected = 2131099697;
        public static int gold = 2131099714;
        public static int ic_launcher_background = 2131099717;
        public static int red = 2131099794;
        public static int seekBand = 2131099801;
        public static int selecdedItem = 2131099802;
        public static int selecdedItem2 = 2131099803;
        public static int semitransparent = 2131099804;
        public static int transparent = 2131099813;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_ico = 2131230800;
        public static int background_mechanic = 2131230801;
        public static int background_mosaic = 2131230802;
        public static int background_wp = 2131230803;
        public static int bell = 2131230804;
        public static int bookmark = 2131230805;
        public static int btn_addrem_reminds = 2131230806;
        public static int btn_aspect = 2131230807;
        public static int btn_confirm = 2131230812;
        public static int btn_info = 2131230813;
        public static int btn_menu = 2131230814;
        public static int btn_message = 2131230815;
        public static int btn_search = 2131230820;
        public static int btn_sort = 2131230821;
        public static int btn_sort_act = 2131230822;
        public static int btn_top10 = 2131230823;
        public static int button_selected_dfl = 2131230824;
        public static int button_selected_red = 2131230825;
        public static int chlogo_bg = 2131230826;
        public static int circle_button = 2131230827;
        public static int dark_bg_w_border = 2131230828;
        public static int down = 2131230829;
        public static int folder = 2131230909;
        public static int hint_peak = 2131230910;
        public static int ic_launcher_background = 2131230911;
        public static int ic_launcher_foreground = 2131230912;
        public static int left = 2131230963;
        public static int lock = 2131230964;
        public static int mail_new = 2131230965;
        public static int osd_bg = 2131230978;
        public static int red_selector = 2131230979;
        public static int right = 2131230980;
        public static int round_tl_bg = 2131230981;
        public static int round_tl_bg2 = 2131230982;
        public static int round_tl_bg_seekband = 2131230983;
        public static int star = 2131230984;
        public static int star_lock = 2131230985;
        public static int top10 = 2131230989;
        public static int transparent_img = 2131230990;
        public static int up = 2131230991;
        public static int wp_logo = 2131230992;
        public static int wp_tvlauncher = 2131230993;

        private drawable() {
        }
    }

    public static final class anim {
        public static int slidedown1 = 2130771995;
        public static int slidedown2 = 2130771996;
        public static int slideup1 = 2130771997;
        public static int slideup2 = 2130771998;

        private anim() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131623964;
        public static int activity_register = 2131623965;
        public static int bookmarks_list_item = 2131623966;
        public static int cats_list_item = 2131623967;
        public static int chg_wallpaper_items = 2131623968;
        public static int context_menu = 2131623969;
        public static int custom_title = 2131623971;
        public static int epg_list_item = 2131623972;
        public static int hint = 2131623984;
        public static int launcher = 2131623985;
        public static int loading_progress_ind = 2131624045;
        public static int messages_list_item = 2131624046;
        public static int osd_live = 2131624062;
        public static int pincode = 2131624063;
        public static int player_activity = 2131624064;
        public static int player_activity_textureview = 2131624065;
        public static int player_context_dpad_menu = 2131624066;
        public static int progs_list_item = 2131624067;
        public static int reminder = 2131624068;
        public static int reminds_list_item = 2131624069;
        public static int search_list_item = 2131624070;
        public static int settings_items = 2131624074;
        public static int supp_activity = 2131624075;
        public static int top10_list_item = 2131624077;

        private layout() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132148224;

        private xml() {
        }
    }

    public static final class string {
        public static int add_to_fav = 2131886107;
        public static int add_to_locked = 2131886108;
        public static int appBaseName = 2131886110;
        public static int app_exit = 2131886111;
        public static int app_lang = 2131886112;
        public static int app_name = 2131886113;
        public static int aspect_button = 2131886114;
        public static int auto_reconnect = 2131886115;
        public static int b_movies = 2131886116;
        public static int b_news = 2131886117;
        public static int b_series = 2131886118;
        public static int big_buffer = 2131886119;
        public static int bookmarksButton = 2131886120;
        public static int chg_pincode = 2131886121;
        public static int chg_wallpaper = 2131886122;
        public static int choose_profile = 2131886123;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886124;
        public static int crash_message = 2131886126;
        public static int default_web_client_id = 2131886127;
        public static int digits_only = 2131886128;
        public static int dowload_update = 2131886129;
        public static int empty = 2131886130;
        public static int empty_list = 2131886131;
        public static int favorites = 2131886186;
        public static int firebase_database_url = 2131886187;
        public static int gcm_defaultSenderId = 2131886188;
        public static int google_api_key = 2131886189;
        public static int google_app_id = 2131886190;
        public static int google_crash_reporting_api_key = 2131886191;
        public static int google_storage_bucket = 2131886192;
        public static int infoButton = 2131886193;
        public static int input_current_pin = 2131886194;
        public static int input_new_pin = 2131886195;
        public static int install_proposition = 2131886196;
        public static int load_cats_err = 2131886235;
        public static int menu_button = 2131886236;
        public static int msgButton = 2131886237;
        public static int no = 2131886238;
        public static int no_decription = 2131886239;
        public static int no_epg = 2131886240;
        public static int no_network_connect = 2131886241;
        public static int no_record = 2131886242;
        public static int not_avail = 2131886243;
        public static int offline_warn = 2131886244;
        public static int pincode_changed = 2131886246;
        public static int pincode_error = 2131886247;
        public static int pincode_invalid = 2131886248;
        public static int project_id = 2131886249;
        public static int rec_end_reached = 2131886250;
        public static int rec_start_reached = 2131886251;
        public static int register_button = 2131886252;
        public static int register_input_name = 2131886253;
        public static int remindsButton = 2131886254;
        public static int save_quest = 2131886255;
        public static int saved = 2131886256;
        public static int searchButton = 2131886257;
        public static int service_disabled = 2131886259;
        public static int service_not_active = 2131886260;
        public static int settingsButton = 2131886261;
        public static int sortButton = 2131886262;
        public static int sort_changes = 2131886263;
        public static int sort_is_on = 2131886264;
        public static int sortmode_hint = 2131886265;
        public static int title_register = 2131886267;
        public static int toTopMenu = 2131886268;
        public static int to_list = 2131886269;
        public static int top10Button = 2131886270;
        public static int update_detected = 2131886271;
        public static int use_multicast = 2131886272;
        public static int user_away_msg = 2131886273;
        public static int video_smoothing = 2131886274;
        public static int wall_mechanic = 2131886275;
        public static int wall_mosaic = 2131886276;
        public static int wall_wp = 2131886277;
        public static int wanna_show_quest = 2131886278;
        public static int yes = 2131886279;

        private string() {
        }
    }

    public static final class styleable {
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static int[] ButtonBarContainerTheme = {2130969054, 2130969055};

        private styleable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951621;
        public static int AppTheme_NoActionBar = 2131951622;
        public static int AppTheme_noBg = 2131951623;
        public static int FullscreenActionBarStyle = 2131951813;
        public static int FullscreenTheme = 2131951814;
        public static int MainFont = 2131951815;
        public static int MyDialogTheme = 2131951816;
        public static int PlayerTheme = 2131951827;
        public static int SelectableItemBackground = 2131951845;
        public static int SelectableItemTheme = 2131951846;
        public static int SuppTheme = 2131951847;
        public static int ThemeDialogCustom = 2131951966;
        public static int Transparent = 2131951976;
        public static int TransparentDialog = 2131951977;
        public static int dialog_title_style = 2131952130;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class id {
        public static int appVersionView = 2131427415;
        public static int bFavView = 2131427422;
        public static int bLockView = 2131427423;
        public static int bToTopMenuView = 2131427424;
        public static int b_autoreconn = 2131427425;
        public static int b_bigbuffer = 2131427426;
        public static int b_cm_aspect = 2131427427;
        public static int b_cm_info = 2131427428;
        public static int b_cm_menu = 2131427429;
        public static int b_cm_pause = 2131427430;
        public static int b_cm_play = 2131427431;
        public static int b_cm_top10 = 2131427432;
        public static int b_frame = 2131427433;
        public static int b_movies = 2131427434;
        public static int b_mult = 2131427435;
        public static int b_news = 2131427436;
        public static int b_pin = 2131427437;
        public static int b_ser = 2131427438;
        public static int b_video_smoothing = 2131427439;
        public static int b_wall = 2131427440;
        public static int bookmarksBtn = 2131427454;
        public static int btn_pause = 2131427470;
        public static int btn_play = 2131427471;
        public static int bw1 = 2131427475;
        public static int bw2 = 2131427476;
        public static int bw3 = 2131427477;
        public static int catslist_itemLayout = 2131427482;
        public static int clockView = 2131427494;
        public static int creepingLinePlayerView = 2131427514;
        public static int creepingLineView = 2131427515;
        public static int currentProgView = 2131427516;
        public static int dPad = 2131427521;
        public static int date = 2131427522;
        public static int deviceNameView = 2131427542;
        public static int dpadDown = 2131427550;
        public static int dpadLeft = 2131427551;
        public static int dpadRight = 2131427552;
        public static int dpadUp = 2131427553;
        public static int dpdStepView = 2131427554;
        public static int epgDateView = 2131427571;
        public static int guideline1 = 2131427670;
        public static int guideline10 = 2131427671;
        public static int guideline11 = 2131427672;
        public static int guideline2 = 2131427673;
        public static int guideline3 = 2131427674;
        public static int guideline4 = 2131427675;
        public static int guideline5 = 2131427676;
        public static int guideline6 = 2131427677;
        public static int guideline7 = 2131427678;
        public static int guideline8 = 2131427679;
        public static int guideline9 = 2131427680;
        public static int hintText = 2131427681;
        public static int hint_container = 2131427682;
        public static int icon = 2131427688;
        public static int idListFlagsImage = 2131427690;
        public static int idListImage = 2131427691;
        public static int idListNum = 2131427692;
        public static int idListReminderImage = 2131427693;
        public static int idListText = 2131427694;
        public static int idListTime = 2131427695;
        public static int idListTitle = 2131427696;
        public static int idRecyclerViewEpg2 = 2131427697;
        public static int idRecyclerViewVerticalList = 2131427698;
        public static int idSuppListView = 2131427699;
        public static int idSuppTitleView = 2131427700;
        public static int imageView = 2131427705;
        public static int imageView2 = 2131427706;
        public static int infoBtn = 2131427710;
        public static int label = 2131427721;
        public static int loading = 2131427762;
        public static int main_layout = 2131427768;
        public static int mesageView = 2131427783;
        public static int messagesBtn = 2131427785;
        public static int mwPrTitletextView = 2131427790;
        public static int nextProgView = 2131427795;
        public static int npp = 2131427803;
        public static int osdClockView = 2131427809;
        public static int osdLayout1 = 2131427810;
        public static int osdLayout2 = 2131427811;
        public static int pb0 = 2131427822;
        public static int pb1 = 2131427823;
        public static int pb2 = 2131427824;
        public static int pb3 = 2131427825;
        public static int pb4 = 2131427826;
        public static int pb5 = 2131427827;
        public static int pb6 = 2131427828;
        public static int pb7 = 2131427829;
        public static int pb8 = 2131427830;
        public static int pb9 = 2131427831;
        public static int pinTextView = 2131427834;
        public static int pl_context_menu = 2131427835;
        public static int player_root = 2131427840;
        public static int player_view = 2131427841;
        public static int plogoView = 2131427843;
        public static int progItem = 2131427846;
        public static int ptitleView = 2131427849;
        public static int radiogroup = 2131427851;
        public static int rb_en = 2131427853;
        public static int rb_ru = 2131427854;
        public static int rb_ua = 2131427855;
        public static int realtimeBgView = 2131427856;
        public static int regMainLayout = 2131427858;
        public static int regTtl = 2131427859;
        public static int register_button = 2131427860;
        public static int reminderBtn = 2131427861;
        public static int reminderImageView = 2131427862;
        public static int rg_langs = 2131427864;
        public static int root_view = 2131427868;
        public static int scroll = 2131427875;
        public static int seekBandView = 2131427891;
        public static int settBtn = 2131427896;
        public static int shortEPG = 2131427899;
        public static int sortBtn = 2131427906;
        public static int srcBtn = 2131427917;
        public static int srcInputView = 2131427918;
        public static int src_buttons = 2131427920;
        public static int subject = 2131427931;
        public static int sw1 = 2131427936;
        public static int sw2 = 2131427937;
        public static int sw3 = 2131427938;
        public static int sw_autoreconn = 2131427939;
        public static int sw_bigbuffer = 2131427940;
        public static int sw_mult = 2131427941;
        public static int sw_video_smoothing = 2131427942;
        public static int t10Layout = 2131427943;
        public static int t_cm_aspect = 2131427944;
        public static int t_cm_info = 2131427945;
        public static int t_cm_menu = 2131427946;
        public static int t_cm_top10 = 2131427947;
        public static int textView = 2131427966;
        public static int textView2 = 2131427967;
        public static int timeLineBgView = 2131427971;
        public static int timeLineView = 2131427972;
        public static int title = 2131427973;
        public static int titleBar = 2131427974;
        public static int top10Btn = 2131427982;
        public static int wpLogoView = 2131428007;

        private id() {
        }
    }
}
