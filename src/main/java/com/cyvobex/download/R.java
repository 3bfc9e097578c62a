package com.cyvobex.download;

public final class R {

    public static final class anim {
        public static final int anim_circle_rotate = 2130771980;
        public static final int slide_in_right = 2130772018;
        public static final int slide_out_right = 2130772019;

        private anim() {
        }
    }

    public static final class attr {
        public static final int roundedSide = 2130969434;

        private attr() {
        }
    }

    public static final class color {
        public static final int appPass = 2131099677;
        public static final int black = 2131099691;
        public static final int camera_scan_navigation_bar_color = 2131099712;
        public static final int camera_scan_status_bar_color = 2131099713;
        public static final int ic_launcher_background = 2131099790;
        public static final int ic_launcher_small_background = 2131099791;
        public static final int purple_200 = 2131100270;
        public static final int purple_500 = 2131100271;
        public static final int purple_700 = 2131100272;
        public static final int teal_200 = 2131100286;
        public static final int teal_700 = 2131100287;
        public static final int white = 2131100300;

        private color() {
        }
    }

    public static final class drawable {
        public static final int _4gf_pause = 2131230728;
        public static final int _4gf_play = 2131230729;
        public static final int __10 = 2131230730;
        public static final int __10__1_ = 2131230731;
        public static final int __15 = 2131230732;
        public static final int __15__1_ = 2131230733;
        public static final int __5 = 2131230734;
        public static final int __5__1_ = 2131230735;
        public static final int a0tfw_8rlc8_004 = 2131230736;
        public static final int a1tfw_8r = 2131230737;
        public static final int add = 2131230817;
        public static final int adnum = 2131230818;
        public static final int airplay = 2131230819;
        public static final int aplayer_record = 2131230820;
        public static final int arrow_back_ios = 2131230821;
        public static final int arrow_forward_ios = 2131230822;
        public static final int backfast = 2131230826;
        public static final int bd = 2131230827;
        public static final int bd_seekbar_holo_light = 2131230828;
        public static final int bd_seekbar_holo_light_bottom = 2131230829;
        public static final int bd_seekbar_screen = 2131230830;
        public static final int bg_cc = 2131230831;
        public static final int bg_cc2 = 2131230832;
        public static final int bg_dialog_prompt = 2131230833;
        public static final int bg_dialog_prompt_btn = 2131230834;
        public static final int bg_dialog_prompt_hdr_set_tip = 2131230835;
        public static final int bg_dialog_prompt_menu = 2131230836;
        public static final int bg_dialog_prompt_msg = 2131230837;
        public static final int bg_dialog_prompt_play = 2131230838;
        public static final int bg_dialog_prompt_speed = 2131230839;
        public static final int bg_dialog_prompt_v_set_tip = 2131230840;
        public static final int bg_dialog_prompt_v_tip = 2131230841;
        public static final int bg_dialog_recoed_gif = 2131230842;
        public static final int bg_dialog_recoed_his = 2131230843;
        public static final int bg_dialog_recoed_msg = 2131230844;
        public static final int brandimage = 2131230845;
        public static final int browser_screen = 2131230846;
        public static final int btn_loading = 2131230851;
        public static final int btn_volume = 2131230856;
        public static final int btn_volume_0 = 2131230857;
        public static final int by = 2131230874;
        public static final int ccsearch = 2131230875;
        public static final int ccset = 2131230876;
        public static final int check = 2131230877;
        public static final int check_v = 2131230878;
        public static final int cloudcc = 2131230879;
        public static final int cq9 = 2131230882;
        public static final int custom_selectable_item_background = 2131230883;
        public static final int dialogo = 2131230889;
        public static final int dlnacode = 2131230890;
        public static final int dlnaqr = 2131230891;
        public static final int dlnaqs = 2131230892;
        public static final int dw = 2131230895;
        public static final int dy = 2131230896;
        public static final int finger = 2131230899;
        public static final int fullscreen = 2131230902;
        public static final int fullscreen_exit = 2131230903;
        public static final int gofast = 2131230904;
        public static final int hasad = 2131230905;
        public static final int hisclose = 2131230906;
        public static final int ic_dl_apk = 2131230909;
        public static final int ic_dl_bt = 2131230910;
        public static final int ic_dl_bt_folder = 2131230911;
        public static final int ic_dl_folder = 2131230912;
        public static final int ic_dl_image = 2131230913;
        public static final int ic_dl_m3u8 = 2131230914;
        public static final int ic_dl_magnet = 2131230915;
        public static final int ic_dl_music = 2131230916;
        public static final int ic_dl_other = 2131230917;
        public static final int ic_dl_rar = 2131230918;
        public static final int ic_dl_text = 2131230919;
        public static final int ic_dl_video = 2131230920;
        public static final int ic_laser_line = 2131230922;
        public static final int ic_launcher_foreground = 2131230923;
        public static final int iot = 2131230933;
        public static final int kk = 2131230934;
        public static final int last_device_icon = 2131230935;
        public static final int loading_progress = 2131230936;
        public static final int localcc = 2131230937;
        public static final int lock = 2131230938;
        public static final int lock_open_right = 2131230939;
        public static final int logotext = 2131230940;
        public static final int monkey_menu = 2131230959;
        public static final int nfd = 2131230971;
        public static final int nfm = 2131230972;
        public static final int noad = 2131230973;
        public static final int normal2 = 2131230974;
        public static final int open_photo = 2131230987;
        public static final int peimission_dialog_bg = 2131230990;
        public static final int peimission_dialog_btn = 2131230991;
        public static final int permission_description_popup_bg = 2131230992;
        public static final int permission_logo = 2131230993;
        public static final int planner_review = 2131230994;
        public static final int player_info_msg = 2131230995;
        public static final int player_lock_play_circular_bg_black = 2131230996;
        public static final int player_lock_play_circular_bg_black_choose = 2131230997;
        public static final int player_record_state = 2131230998;
        public static final int player_recording_btn = 2131230999;
        public static final int power10 = 2131231000;
        public static final int power100 = 2131231001;
        public static final int power20 = 2131231002;
        public static final int power30 = 2131231003;
        public static final int power40 = 2131231004;
        public static final int power50 = 2131231005;
        public static final int power6070 = 2131231006;
        public static final int power80 = 2131231007;
        public static final int power90 = 2131231008;
        public static final int power_settings_new = 2131231009;
        public static final int powerbattery = 2131231010;
        public static final int refresh = 2131231048;
        public static final int refresh_black = 2131231049;
        public static final int refreshdlna = 2131231050;
        public static final int remove = 2131231051;
        public static final int rounded_button = 2131231052;
        public static final int screen_back = 2131231053;
        public static final int screen_error_line = 2131231054;
        public static final int screen_monitoring_line = 2131231055;
        public static final int script_cat = 2131231056;
        public static final int script_normal_image = 2131231057;
        public static final int sg = 2131231061;
        public static final int shape5 = 2131231062;
        public static final int splash_ico = 2131231063;
        public static final int sy_dialog_toup_bg = 2131231064;
        public static final int text_view_border = 2131231067;
        public static final int text_view_border_right = 2131231068;
        public static final int timehis = 2131231069;
        public static final int toast_bottom_bg = 2131231070;
        public static final int toast_error_bg = 2131231071;
        public static final int toast_error_bg_nv = 2131231072;
        public static final int toast_error_ic = 2131231073;
        public static final int toast_error_ic_nv = 2131231074;
        public static final int toast_success_bg = 2131231075;
        public static final int toast_success_ic = 2131231076;
        public static final int track_normal = 2131231079;
        public static final int track_pressed = 2131231080;
        public static final int track_selector = 2131231081;
        public static final int v_palybar_bottom = 2131231082;
        public static final int v_playbar_top = 2131231083;
        public static final int v_thumb = 2131231084;
        public static final int v_thumb_bottom = 2131231085;
        public static final int v_thumb_screen = 2131231086;
        public static final int video_seek_progress = 2131231087;
        public static final int wb_seekbar_screen = 2131231088;
        public static final int web_bg_url = 2131231089;
        public static final int web_check_bg_url = 2131231090;
        public static final int web_check_bg_url_check = 2131231091;
        public static final int web_col = 2131231092;
        public static final int web_float = 2131231093;
        public static final int web_home = 2131231094;
        public static final int web_logo = 2131231095;
        public static final int web_monkey = 2131231096;
        public static final int web_more = 2131231097;
        public static final int web_pc = 2131231098;
        public static final int web_refresh = 2131231099;
        public static final int web_return = 2131231100;
        public static final int web_script = 2131231101;
        public static final int web_script_what = 2131231102;
        public static final int web_url_find = 2131231103;
        public static final int webclient_running_bg = 2131231104;
        public static final int webclient_x5_script_tip_bg = 2131231105;
        public static final int webclient_x5_script_to_bg = 2131231106;
        public static final int webclient_x5_url_btn_cancel = 2131231107;
        public static final int webclient_x5_url_btn_fast_ok = 2131231108;
        public static final int webclient_x5_url_btn_fast_play = 2131231109;
        public static final int webclient_x5_url_btn_ok = 2131231110;
        public static final int webclient_x5_url_info_list = 2131231111;
        public static final int webclient_x5_url_info_size = 2131231112;
        public static final int webclient_x5_urls_info_size = 2131231113;
        public static final int webdownloadgth = 2131231114;
        public static final int webplay = 2131231115;
        public static final int webview_dialog_bg = 2131231116;
        public static final int webview_fbtn_tip = 2131231117;
        public static final int webview_float = 2131231118;
        public static final int webview_tip_bg = 2131231119;
        public static final int wx_logo = 2131231120;

        private drawable() {
        }
    }

    public static final class font {
        public static final int logon_font = 2131296256;
        public static final int mainlogo = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static final int about_monkey = 2131361812;
        public static final int action_bar_container = 2131361852;
        public static final int audioContainer = 2131361882;
        public static final int audio_list = 2131361883;
        public static final int auto_focus = 2131361890;
        public static final int back15 = 2131361892;
        public static final int barView = 2131361893;
        public static final int bkg = 2131361899;
        public static final int bottomSeekBar = 2131361902;
        public static final int box_button = 2131361909;
        public static final int box_root = 2131361916;
        public static final int browser_screen = 2131361917;
        public static final int btn_airPlay = 2131361918;
        public static final int btn_record = 2131361919;
        public static final int btn_selectNegative = 2131361920;
        public static final int btn_selectOther = 2131361921;
        public static final int btn_selectPositive = 2131361922;
        public static final int btn_voice = 2131361923;
        public static final int caching = 2131361928;
        public static final int ccBack = 2131361933;
        public static final int ccChoose = 2131361934;
        public static final int ccCloudContainer = 2131361935;
        public static final int ccCloud_list = 2131361936;
        public static final int ccContainer = 2131361937;
        public static final int ccGo = 2131361938;
        public static final int ccRefresh = 2131361939;
        public static final int ccSekBar = 2131361940;
        public static final int ccSekBar2 = 2131361941;
        public static final int ccSetContainer = 2131361942;
        public static final int ccSetting = 2131361943;
        public static final int ccSpeed = 2131361944;
        public static final int cc_list = 2131361945;
        public static final int cccloud = 2131361946;
        public static final int ccloading = 2131361947;
        public static final int ccloadingContainer = 2131361948;
        public static final int ccsearchbtn = 2131361949;
        public static final int changeBD = 2131361956;
        public static final int changeBY = 2131361957;
        public static final int changeDY = 2131361958;
        public static final int changeDlna = 2131361959;
        public static final int changeKK = 2131361960;
        public static final int changeSG = 2131361961;
        public static final int ctrl_bar = 2131361995;
        public static final int decode = 2131362004;
        public static final int decode_failed = 2131362005;
        public static final int decode_succeeded = 2131362006;
        public static final int device_pass_sign = 2131362016;
        public static final int dlnaContainer = 2131362026;
        public static final int dlnaStateInfo = 2131362027;
        public static final int dlnaSuccess = 2131362028;
        public static final int dlnaTips = 2131362029;
        public static final int dlnaTitle = 2131362030;
        public static final int dlna_list = 2131362031;
        public static final int dlnacode = 2131362032;
        public static final int dlnaqr = 2131362033;
        public static final int dlnaque = 2131362034;
        public static final int double_kj_close = 2131362035;
        public static final int double_kj_open = 2131362036;
        public static final int encode_failed = 2131362053;
        public static final int encode_succeeded = 2131362054;
        public static final int exitDlna = 2131362061;
        public static final int exitDlnaImg = 2131362062;
        public static final int finger_image = 2131362075;
        public static final int ftabottom = 2131362090;
        public static final int gifSet = 2131362093;
        public static final int go15 = 2131362094;
        public static final int hdrbackground = 2131362103;
        public static final int hdrbackground_hdr = 2131362104;
        public static final int hdrbackground_hdr_text = 2131362105;
        public static final int header_bar = 2131362106;
        public static final int high_10 = 2131362109;
        public static final int high_5 = 2131362110;
        public static final int higher_10 = 2131362111;
        public static final int higher_5 = 2131362112;
        public static final int holderView = 2131362113;
        public static final int image15A = 2131362125;
        public static final int image15B = 2131362126;
        public static final int immersion_fits_layout_overlap = 2131362133;
        public static final int immersion_navigation_bar_view = 2131362134;
        public static final int immersion_status_bar_view = 2131362135;
        public static final int indicator_dots = 2131362137;
        public static final int ivFlashlight = 2131362147;
        public static final int ivRadio = 2131362148;
        public static final int iv_vtip = 2131362149;
        public static final int launch_product_query = 2131362153;
        public static final int leboSearchState = 2131362155;
        public static final int leboSearchStateButton = 2131362156;
        public static final int leboSearchStateImage = 2131362157;
        public static final int leboSearchStateText = 2131362158;
        public static final int left = 2131362159;
        public static final int left_fast = 2131362161;
        public static final int left_fast_second = 2131362162;
        public static final int list_view = 2131362171;
        public static final int loading = 2131362172;
        public static final int loading_text = 2131362173;
        public static final int lower_10 = 2131362174;
        public static final int lower_5 = 2131362175;
        public static final int main_player = 2131362176;
        public static final int middle_10 = 2131362201;
        public static final int middle_5 = 2131362202;
        public static final int monkey_greasyfork = 2131362204;
        public static final int monkey_openuserjs = 2131362205;
        public static final int monkey_scriptcat = 2131362206;
        public static final int monkey_userscript = 2131362207;
        public static final int nav_space_1 = 2131362239;
        public static final int nav_space_2 = 2131362240;
        public static final int noneCcCloudList = 2131362254;
        public static final int noneCcList = 2131362255;
        public static final int pb = 2131362280;
        public static final int permissionText = 2131362284;
        public static final int permissionclickbtn = 2131362285;
        public static final int permissionclosebtn = 2131362286;
        public static final int pin_lock_view = 2131362288;
        public static final int playBtn_img = 2131362289;
        public static final int playerMsg = 2131362290;
        public static final int playerVolume = 2131362291;
        public static final int player_caption_v = 2131362292;
        public static final int player_ex_playe = 2131362293;
        public static final int player_long_speed_v3 = 2131362294;
        public static final int player_long_speed_v4 = 2131362295;
        public static final int player_record_btn = 2131362296;
        public static final int player_screen_openbtn = 2131362297;
        public static final int player_screen_v = 2131362298;
        public static final int powerImage = 2131362302;
        public static final int previewView = 2131362303;
        public static final int profile_image = 2131362304;
        public static final int profile_name = 2131362305;
        public static final int quit = 2131362309;
        public static final int recordContainer = 2131362312;
        public static final int recordMsg = 2131362313;
        public static final int recordState = 2131362314;
        public static final int record_set_return = 2131362315;
        public static final int refreshLeboSearch = 2131362317;
        public static final int restart_preview = 2131362318;
        public static final int return_scan_result = 2131362319;
        public static final int right = 2131362321;
        public static final int right_fast = 2131362323;
        public static final int right_fast_second = 2131362324;
        public static final int saveAllResource = 2131362329;
        public static final int sb_button = 2131362333;
        public static final int screenBar = 2131362336;
        public static final int screenRefresh = 2131362337;
        public static final int screen_back = 2131362338;
        public static final int screen_header = 2131362339;
        public static final int screen_photo = 2131362340;
        public static final int script_ctrl = 2131362341;
        public static final int script_install_cancel = 2131362342;
        public static final int script_install_ok = 2131362343;
        public static final int script_install_text = 2131362344;
        public static final int search_book_contents_failed = 2131362352;
        public static final int search_book_contents_succeeded = 2131362353;
        public static final int seekbar = 2131362362;
        public static final int setContainer = 2131362366;
        public static final int set_ca_2 = 2131362367;
        public static final int set_ca_3 = 2131362368;
        public static final int set_ca_4 = 2131362369;
        public static final int set_ca_title = 2131362370;
        public static final int set_db_close = 2131362371;
        public static final int set_db_open = 2131362372;
        public static final int set_hm_169 = 2131362373;
        public static final int set_hm_43 = 2131362374;
        public static final int set_hm_ys = 2131362375;
        public static final int set_hz_close = 2131362376;
        public static final int set_hz_open = 2131362377;
        public static final int set_hz_title = 2131362378;
        public static final int set_jm_close = 2131362379;
        public static final int set_jm_open = 2131362380;
        public static final int set_jy_1 = 2131362381;
        public static final int set_jy_2 = 2131362382;
        public static final int set_jy_3 = 2131362383;
        public static final int set_kj_10 = 2131362384;
        public static final int set_kj_15 = 2131362385;
        public static final int set_kj_5 = 2131362386;
        public static final int set_pm_ls = 2131362387;
        public static final int set_pm_normal = 2131362388;
        public static final int set_pm_pm = 2131362389;
        public static final int space_other_button = 2131362406;
        public static final int speedContainer = 2131362409;
        public static final int split_horizontal = 2131362413;
        public static final int top_tip_btn = 2131362477;
        public static final int top_tip_contain = 2131362478;
        public static final int top_tip_message = 2131362479;
        public static final int top_tip_title = 2131362480;
        public static final int tumbnail_record = 2131362490;
        public static final int tvItem = 2131362491;
        public static final int tv_duration = 2131362494;
        public static final int tv_permission_description_message = 2131362495;
        public static final int tv_position = 2131362496;
        public static final int txt_dialog_title = 2131362499;
        public static final int urlScriptList_btn = 2131362511;
        public static final int urlScriptList_img = 2131362512;
        public static final int urlScriptList_running = 2131362513;
        public static final int urlScriptList_title = 2131362514;
        public static final int urlScriptList_version = 2131362515;
        public static final int url_script_list_contain = 2131362516;
        public static final int url_script_list_tip = 2131362517;
        public static final int urlfastinfo_img = 2131362518;
        public static final int urlfastinfo_list = 2131362519;
        public static final int urlfastinfo_title = 2131362520;
        public static final int urlinfoList_img = 2131362521;
        public static final int urlinfoList_size = 2131362522;
        public static final int urlinfoList_title = 2131362523;
        public static final int urlinfo_cancel_btn = 2131362524;
        public static final int urlinfo_info = 2131362525;
        public static final int urlinfo_list = 2131362526;
        public static final int urlinfo_ok_btn = 2131362527;
        public static final int urlinfo_title = 2131362528;
        public static final int urlinfofastList_btn = 2131362529;
        public static final int urlinfofastList_img = 2131362530;
        public static final int urlinfofastList_span = 2131362531;
        public static final int urlinfofastList_title = 2131362532;
        public static final int urlinfofastplay_btn = 2131362533;
        public static final int urlsinfoList_img = 2131362534;
        public static final int urlsinfoList_title = 2131362535;
        public static final int urlsinfo_cancel_btn = 2131362536;
        public static final int urlsinfo_info = 2131362537;
        public static final int urlsinfo_list = 2131362538;
        public static final int urlsinfo_ok_btn = 2131362539;
        public static final int urlsinfo_title = 2131362540;
        public static final int v_back = 2131362542;
        public static final int v_mobile_vh = 2131362543;
        public static final int v_play_large = 2131362544;
        public static final int v_player_lock = 2131362545;
        public static final int v_player_lock_img = 2131362546;
        public static final int v_screen = 2131362547;
        public static final int v_speed = 2131362548;
        public static final int v_time_lock = 2131362549;
        public static final int v_title = 2131362550;
        public static final int v_video_audio = 2131362551;
        public static final int v_video_set = 2131362552;
        public static final int videoInfoContainer = 2131362555;
        public static final int videoInfoDeviceDolby = 2131362556;
        public static final int videoInfoDeviceHDR = 2131362557;
        public static final int videoInfoDeviceWith = 2131362558;
        public static final int videoInfoDeviceYJJM = 2131362559;
        public static final int videoInfoVideoBM = 2131362560;
        public static final int videoInfoVideoDolby = 2131362561;
        public static final int videoInfoVideoHDR = 2131362562;
        public static final int videoInfoVideoLX = 2131362563;
        public static final int videoInfoVideoPJZL = 2131362564;
        public static final int videoInfoVideoSC = 2131362565;
        public static final int videoInfoVideoWidth = 2131362566;
        public static final int videoInfoVideoYJJM = 2131362567;
        public static final int videoInfoVideoYPBM = 2131362568;
        public static final int videoInfoVideoZMBM = 2131362569;
        public static final int video_info_btn = 2131362570;
        public static final int viewfinderView = 2131362576;
        public static final int voiceContainer = 2131362579;
        public static final int voice_list = 2131362580;
        public static final int vplayBtn = 2131362581;
        public static final int webChangeEngine = 2131362582;
        public static final int webView = 2131362583;
        public static final int web_ad_container = 2131362584;
        public static final int web_ad_img = 2131362585;
        public static final int web_ad_main = 2131362586;
        public static final int web_ad_num = 2131362587;
        public static final int web_ad_text = 2131362588;
        public static final int web_close = 2131362589;
        public static final int web_favorite_container = 2131362590;
        public static final int web_help = 2131362591;
        public static final int web_help_title = 2131362592;
        public static final int web_menu_img = 2131362593;
        public static final int web_menu_text = 2131362594;
        public static final int web_monkey_container = 2131362595;
        public static final int web_monkey_img = 2131362596;
        public static final int web_monkey_menu = 2131362597;
        public static final int web_monkey_text = 2131362598;
        public static final int web_nav = 2131362599;
        public static final int web_pc_container = 2131362600;
        public static final int web_pc_img = 2131362601;
        public static final int web_pc_text = 2131362602;
        public static final int web_progressBar = 2131362603;
        public static final int web_refresh = 2131362604;
        public static final int web_return = 2131362605;
        public static final int web_script = 2131362606;
        public static final int web_title = 2131362607;
        public static final int web_url_container = 2131362608;
        public static final int web_url_img = 2131362609;
        public static final int web_url_text = 2131362610;
        public static final int webddd = 2131362611;
        public static final int webll = 2131362612;
        public static final int webtip = 2131362613;
        public static final int webtip_cancel = 2131362614;
        public static final int webtip_ok = 2131362615;
        public static final int webview_dialog_cancel = 2131362616;
        public static final int webview_dialog_ok = 2131362617;
        public static final int webview_dialog_size = 2131362618;
        public static final int webview_dialog_title = 2131362619;
        public static final int webview_float_btn_tip = 2131362620;
        public static final int webx5 = 2131362621;
        public static final int wx_login_qr_img = 2131362628;
        public static final int wx_login_qr_state = 2131362629;
        public static final int xlSpeed = 2131362632;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_aplayer = 2131558428;
        public static final int activity_main = 2131558429;
        public static final int activity_permission = 2131558430;
        public static final int activity_web_client_page = 2131558431;
        public static final int camera_scan = 2131558433;
        public static final int item_dlna_check = 2131558461;
        public static final int item_preparing = 2131558462;
        public static final int item_record_set = 2131558463;
        public static final int item_record_success = 2131558464;
        public static final int item_script_list = 2131558465;
        public static final int item_speed = 2131558466;
        public static final int item_url_list = 2131558467;
        public static final int item_url_list_fast = 2131558468;
        public static final int item_urls_list = 2131558469;
        public static final int layout_custom_pass = 2131558471;
        public static final int layout_device_pass = 2131558473;
        public static final int layout_download_webview = 2131558500;
        public static final int layout_full_webview = 2131558501;
        public static final int layout_full_wx_qr_login = 2131558502;
        public static final int layout_script_install = 2131558507;
        public static final int layout_url_info = 2131558508;
        public static final int layout_url_info_fast = 2131558509;
        public static final int layout_urls_info = 2131558510;
        public static final int layout_web_monkey = 2131558511;
        public static final int layout_web_script = 2131558512;
        public static final int permission_description_popup = 2131558566;
        public static final int toast_bottom = 2131558587;
        public static final int toast_error = 2131558588;
        public static final int toast_error_nv = 2131558589;
        public static final int toast_success = 2131558590;
        public static final int zxl_camera_scan = 2131558591;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int abc_ic_ab_back_mtrl_am_alpha = 2131689472;
        public static final int ic_launcher = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int beep = 2131820544;
        public static final int camera_scan_beep = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static final int UvSuccess = 2131886080;
        public static final int app_name = 2131886109;
        public static final int basicCSS = 2131886131;
        public static final int basicJS = 2131886132;
        public static final int clientFace = 2131886140;
        public static final int closeVoice = 2131886141;
        public static final int common_permission_alert = 2131886142;
        public static final int common_permission_all_file_access = 2131886143;
        public static final int common_permission_all_file_access_description = 2131886144;
        public static final int common_permission_allow_all_option = 2131886145;
        public static final int common_permission_allow_all_the_time_option = 2131886146;
        public static final int common_permission_allow_notifications = 2131886147;
        public static final int common_permission_allow_notifications_description = 2131886148;
        public static final int common_permission_and = 2131886149;
        public static final int common_permission_body_sensors = 2131886150;
        public static final int common_permission_body_sensors_background = 2131886151;
        public static final int common_permission_camera = 2131886152;
        public static final int common_permission_camera_description = 2131886153;
        public static final int common_permission_colon = 2131886154;
        public static final int common_permission_comma = 2131886155;
        public static final int common_permission_confirm = 2131886156;
        public static final int common_permission_denied = 2131886157;
        public static final int common_permission_description_title = 2131886158;
        public static final int common_permission_fail_assign_hint_1 = 2131886159;
        public static final int common_permission_fail_assign_hint_2 = 2131886160;
        public static final int common_permission_fail_hint_1 = 2131886161;
        public static final int common_permission_fail_hint_2 = 2131886162;
        public static final int common_permission_fail_hint_3 = 2131886163;
        public static final int common_permission_go_to_authorization = 2131886164;
        public static final int common_permission_granted = 2131886165;
        public static final int common_permission_health_data = 2131886166;
        public static final int common_permission_health_data_background = 2131886167;
        public static final int common_permission_health_data_background_option = 2131886168;
        public static final int common_permission_health_data_past = 2131886169;
        public static final int common_permission_health_data_past_option = 2131886170;
        public static final int common_permission_ignore_battery_optimize = 2131886171;
        public static final int common_permission_ignore_battery_optimize_description = 2131886172;
        public static final int common_permission_install_unknown_apps = 2131886173;
        public static final int common_permission_install_unknown_apps_description = 2131886174;
        public static final int common_permission_location = 2131886175;
        public static final int common_permission_location_background = 2131886176;
        public static final int common_permission_location_fine = 2131886177;
        public static final int common_permission_location_fine_option = 2131886178;
        public static final int common_permission_post_notifications = 2131886179;
        public static final int common_permission_post_notifications_description = 2131886180;
        public static final int common_permission_storage = 2131886181;
        public static final int common_permission_storage_description = 2131886182;
        public static final int common_permission_unknown = 2131886183;
        public static final int getUvState = 2131886200;
        public static final int imageStart = 2131886205;
        public static final int imgSaveError = 2131886206;
        public static final int materialWOFF = 2131886233;
        public static final int normalUpdate = 2131886290;
        public static final int openVoice = 2131886291;
        public static final int permissionText = 2131886297;
        public static final int u530error = 2131886300;
        public static final int utf8 = 2131886301;
        public static final int v_set_tip = 2131886302;

        private string() {
        }
    }

    public static final class style {
        public static final int CameraScanTheme = 2131951896;
        public static final int DialogTheme = 2131951900;
        public static final int NoScrollBarsTheme = 2131951926;
        public static final int Theme_鲨鱼下载器 = 2131952207;
        public static final int Theme_鲨鱼下载器_Splash = 2131952208;
        public static final int Widget_Design_Snackbar = 2131952389;
        public static final int passTheme = 2131952655;
        public static final int webTheme = 2131952656;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] RoundedSideView = {2130969434};
        public static final int RoundedSideView_roundedSide = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int accessconfig = 2132082688;
        public static final int backup_rules = 2132082689;
        public static final int data_extraction_rules = 2132082690;
        public static final int file_paths_public = 2132082691;
        public static final int network_security_config = 2132082692;

        private xml() {
        }
    }

    private R() {
    }
}
