/*
 * Maps resource names to integer identifiers, one public static int field per resource, grouped
 * into nested holder classes by resource kind: animations, colors, dimensions, drawables, fonts,
 * view ids, integers, layouts, mipmaps, raw files, strings, styles and xml files. Callers read a
 * field such as AppResources.layout.activity_home and pass its number to whatever code looks the
 * resource up; nothing here holds the resource data itself. There are no methods, no shared state
 * and no required call order. The groups cover separate numeric ranges, each group's lowest value
 * being above the previous group's highest, so a value from one group never equals a value from
 * another.
 */
package com.norvovia;

/**
 * Serves only as a namespace for the thirteen nested groups. It is final, so it cannot be
 * subclassed, and it declares no members of its own beyond those groups.
 */
public final class AppResources {

	/**
	 * Animation ids; the two entries are adjacent numbers, 2130772009 and 2130772010, and they are
	 * the lowest values in the whole class.
	 */
	public static final class anim {
		/**
		 * Fields here and in every group are static but not final, so they are not constant
		 * expressions: they cannot be used as case labels in a switch, and javac does not inline
		 * them into callers, which read the current field value at run time.
		 */
		public static int dialog_enter = 2130772009;
		public static int dialog_exit = 2130772010;
		/**
		 * The private constructor stops the group from being instantiated, since it carries only
		 * static fields; every nested group below closes with the same kind of constructor.
		 */
		private anim() {
		}
	}

	/**
	 * Color ids; each field holds a lookup number for a color entry, not the color itself, so
	 * comparing two fields compares identifiers. Two fields can name equal shades and still hold
	 * different numbers.
	 */
	public static final class color {
		/**
		 * Lowest color id, 2131034146; the group runs up to white at 2131035081, with gaps such as
		 * 2131034199 to 2131034323, so ids cannot be derived from one another by adding offsets.
		 */
		public static int base_bg_color_50 = 2131034146;
		public static int black = 2131034147;
		public static int btn_main_color = 2131034154;
		public static int checkout_cancel_bg_color = 2131034165;
		public static int checkout_confirm_bg_color = 2131034166;
		public static int colorAccent = 2131034167;
		public static int colorPrimary = 2131034169;
		public static int colorPrimaryDark = 2131034170;
		public static int colorUpdateAPKCancelTextColor = 2131034174;
		public static int color_919499 = 2131034179;
		public static int color_F6F6F6 = 2131034184;
		public static int color_blue_normal = 2131034186;
		public static int color_e3e3e3 = 2131034187;
		public static int color_empty_tv = 2131034188;
		public static int color_live_page_search_box_bg = 2131034189;
		public static int color_main = 2131034190;
		/**
		 * color_text1 to color_text9 run from 2131034191 to 2131034199, rising by one per suffix;
		 * they are still nine independent ids, and their order says nothing about the colors they
		 * refer to.
		 */
		public static int color_text1 = 2131034191;
		public static int color_text2 = 2131034192;
		public static int color_text3 = 2131034193;
		public static int color_text4 = 2131034194;
		public static int color_text5 = 2131034195;
		public static int color_text6 = 2131034196;
		public static int color_text7 = 2131034197;
		public static int color_text8 = 2131034198;
		public static int color_text9 = 2131034199;
		public static int login_btn_phone_color = 2131034323;
		public static int login_phone_wechat_authorization_tip_content_highlight_text_color = 2131034324;
		public static int purple_200 = 2131034961;
		public static int purple_500 = 2131034962;
		public static int purple_700 = 2131034963;
		public static int status_bar_color = 2131034972;
		/**
		 * The four tab entries are consecutive, 2131034980 to 2131034983, and must be picked by
		 * name. tab_select_color and tab_select_text_color are different ids even though both
		 * concern the selected state.
		 */
		public static int tab_color = 2131034980;
		public static int tab_select_color = 2131034981;
		public static int tab_select_text_color = 2131034982;
		public static int tab_text_color = 2131034983;
		public static int teal_200 = 2131034984;
		public static int teal_700 = 2131034985;
		public static int text_202020 = 2131034986;
		public static int text_383838 = 2131034987;
		public static int text_color_main = 2131034988;
		public static int text_title = 2131034989;
		/**
		 * transparent is an id like the others, 2131034992, and not a zero or alpha value, so it
		 * cannot be tested by comparing the number with zero.
		 */
		public static int transparent = 2131034992;
		public static int white = 2131035081;
		private color() {}
	}

	/**
	 * Dimension ids. The numbers jump from 2131099732 (appbar_padding_top) to 2131101255
	 * (fab_margin), so values are sparse and one id must not be computed from another by
	 * arithmetic.
	 */
	public static final class dimen {
		/**
		 * activity_horizontal_margin and activity_vertical_margin are adjacent ids, 2131099729 and
		 * 2131099730; swapping the two names compiles without complaint but selects the other
		 * axis's entry.
		 */
		public static int activity_horizontal_margin = 2131099729;
		public static int activity_vertical_margin = 2131099730;
		public static int appbar_padding = 2131099731;
		public static int appbar_padding_top = 2131099732;
		public static int fab_margin = 2131101255;
		public static int fragment_horizontal_margin = 2131101259;
		public static int item_transform_image_length = 2131101270;
		/**
		 * The four reflow entries are consecutive ids, 2131101901 to 2131101904. The field value
		 * is an identifier even where the name speaks of a percent or a size.
		 */
		public static int reflow_text_block_horizontal_gap = 2131101901;
		public static int reflow_text_block_max_percent = 2131101902;
		public static int reflow_text_description_size = 2131101903;
		public static int reflow_text_title_size = 2131101904;
		private dimen() {}
	}

	/**
	 * Drawable ids. Pairs such as ic_tab_mall_normal and ic_tab_mall_selected, 2131165504 and
	 * 2131165505, are separate entries that differ by one, so each state has to be referenced by
	 * its own field.
	 */
	public static final class drawable {
		public static int bg_edit_radius_6 = 2131165308;
		public static int bg_edit_radius_login = 2131165309;
		public static int bg_f5f6f7_radius_30 = 2131165310;
		public static int bg_ffffff_rx24 = 2131165311;
		public static int bg_image_color = 2131165312;
		public static int bg_login_phone_btn = 2131165313;
		public static int bg_login_wx_btn = 2131165314;
		/**
		 * checkbox_checked, checkbox_selector and checkbox_unchecked are three ids in a row,
		 * 2131165326 to 2131165328; naming the selector is not the same as naming either
		 * single-state entry.
		 */
		public static int checkbox_checked = 2131165326;
		public static int checkbox_selector = 2131165327;
		public static int checkbox_unchecked = 2131165328;
		public static int checkbutton_select = 2131165329;
		public static int click_button_style = 2131165330;
		public static int ic_home_selector = 2131165493;
		public static int ic_laser_line = 2131165495;
		public static int ic_tab_mall_normal = 2131165504;
		public static int ic_tab_mall_selected = 2131165505;
		public static int ic_tab_points_normal = 2131165506;
		public static int ic_tab_points_selected = 2131165507;
		public static int ic_tab_signin_normal = 2131165508;
		public static int ic_tab_signin_selected = 2131165509;
		public static int icon_discover_new_version = 2131165512;
		public static int icon_logo_jiguang_phone_login = 2131165513;
		public static int icon_logo_jiguang_phone_login_bg = 2131165514;
		public static int icon_update_apk_bg = 2131165516;
		public static int login_page_bg = 2131165530;
		public static int moren_pic = 2131165553;
		public static int selector_jiguang_login_bg = 2131165607;
		public static int selector_jiguang_login_btn_bg = 2131165608;
		public static int selector_jiguang_login_other_bg = 2131165609;
		public static int shape_btn_theme_r16 = 2131165611;
		public static int shape_home_bg = 2131165616;
		public static int shape_home_bottom_navigation_bar_bg = 2131165617;
		public static int shape_jiguang_other_phone_bg = 2131165620;
		public static int shape_live_page_bg = 2131165621;
		public static int shape_live_search_input_bg = 2131165622;
		public static int shape_main_live_bg = 2131165623;
		public static int shape_main_review1_bg = 2131165624;
		public static int shape_main_shop_bg = 2131165625;
		public static int shape_main_we_bg = 2131165626;
		public static int shape_update_apk_cancel = 2131165630;
		public static int shape_wechat_authorization_bg = 2131165631;
		public static int shape_wechat_authorization_btn_cancel_bg = 2131165632;
		public static int shape_wechat_authorization_btn_ok_bg = 2131165633;
		public static int shape_white_rx24 = 2131165639;
		/**
		 * The six switch_custom entries run from 2131165642 to 2131165647, with thumb and track
		 * each having off, on and selector ids. A thumb id and a track id are not interchangeable,
		 * even though their names share a pattern.
		 */
		public static int switch_custom_thumb_off = 2131165642;
		public static int switch_custom_thumb_on = 2131165643;
		public static int switch_custom_thumb_selector = 2131165644;
		public static int switch_custom_track_off = 2131165645;
		public static int switch_custom_track_on = 2131165646;
		public static int switch_custom_track_selector = 2131165647;
		/**
		 * welcome_page_bg, 2131165842, is the highest drawable id; it sits well above
		 * shape_white_rx24 at 2131165639 because the numbers are not contiguous.
		 */
		public static int welcome_page_bg = 2131165842;
		private drawable() {}
	}

	/**
	 * Font ids; bold and regular are adjacent, 2131230720 and 2131230721, and they are the only
	 * two entries in the group.
	 */
	public static final class font {
		public static int bold = 2131230720;
		public static int regular = 2131230721;
		private font() {}
	}

	/**
	 * View ids. Several names differ only in spelling style, such as iv_back, ivBack, btn_back,
	 * back_iv and tvBack, or recyclerView and recycler_view, or webView and web_view. Each is its
	 * own id with its own number (webView 2131297384, web_view 2131297386), so a reference with
	 * the wrong spelling names a different view id.
	 */
	public static final class id {
		/**
		 * Shares its name with layout.activity_home, but the values differ: 2131296342 here and
		 * 2131492898 there. The enclosing group, not the field name, decides which one a reference
		 * means.
		 */
		public static int activity_home = 2131296342;
		public static int adsFl = 2131296344;
		public static int agentInvitationBtn = 2131296345;
		public static int agentInvitationContent = 2131296346;
		public static int agentInvitationTitle = 2131296347;
		public static int agentInvitationView = 2131296348;
		public static int back_iv = 2131296375;
		public static int bannerView = 2131296377;
		public static int bar_layout = 2131296379;
		public static int btn_back = 2131296396;
		public static int btn_cancel = 2131296397;
		public static int btn_confirm = 2131296399;
		public static int btn_finish = 2131296401;
		public static int btn_refresh = 2131296404;
		public static int btn_set = 2131296405;
		public static int cache_tv = 2131296409;
		public static int cbPolicy = 2131296415;
		public static int cbVoiceLock = 2131296416;
		/**
		 * Used as spelled; a reference must match this spelling exactly, since no field with
		 * another spelling of the name exists in this group.
		 */
		public static int cheac_update_ll = 2131296425;
		public static int clear_cache_ll = 2131296432;
		public static int code_et = 2131296438;
		public static int commit_btn = 2131296440;
		public static int container = 2131296448;
		public static int container_bottom_line = 2131296449;
		public static int cover = 2131296459;
		public static int cover_iv = 2131296460;
		public static int emptyView = 2131296746;
		public static int empty_iv = 2131296747;
		public static int et_content = 2131296755;
		public static int fragment_container = 2131296776;
		public static int frame_container = 2131296779;
		public static int getcode_tv = 2131296784;
		public static int head_iv = 2131296797;
		public static int inputViewItem = 2131296826;
		public static int itemOpenTBS = 2131296837;
		public static int itemRootView = 2131296839;
		public static int ivAvatar = 2131296845;
		public static int ivBack = 2131296846;
		public static int ivClear = 2131296848;
		public static int ivFlashlight = 2131296850;
		public static int ivIcon = 2131296851;
		public static int ivLogo = 2131296852;
		public static int ivResult = 2131296856;
		public static int ivRight = 2131296857;
		public static int ivTabPopular = 2131296858;
		public static int ivTabRecently = 2131296859;
		public static int ivTips = 2131296860;
		public static int iv_back = 2131296865;
		public static int iv_bg = 2131296866;
		public static int iv_close = 2131296867;
		public static int iv_logo = 2131296869;
		public static int iv_return = 2131296871;
		public static int iv_scan = 2131296872;
		/**
		 * Seven tab suffixes, live, mall, review1, review2, shop, short_play and we, appear in
		 * three families: iv_tab_, ll_tab_ and tv_tab_. Within each family the values rise by one
		 * in that order, for example iv_tab_live 2131296873 through iv_tab_we 2131296879.
		 */
		public static int iv_tab_live = 2131296873;
		public static int iv_tab_mall = 2131296874;
		public static int iv_tab_review1 = 2131296875;
		public static int iv_tab_review2 = 2131296876;
		public static int iv_tab_shop = 2131296877;
		public static int iv_tab_short_play = 2131296878;
		public static int iv_tab_we = 2131296879;
		public static int iv_text = 2131296880;
		public static int jiguang_login = 2131296882;
		public static int lineOpenTBSTop = 2131296894;
		public static int ll = 2131296901;
		public static int llBoards = 2131296902;
		public static int llConnectMic = 2131296903;
		public static int llDeleteAccount = 2131296904;
		public static int llPush = 2131296905;
		public static int ll_bg = 2131296906;
		public static int ll_code = 2131296907;
		public static int ll_debug = 2131296908;
		public static int ll_photo = 2131296910;
		public static int ll_pre_sort = 2131296911;
		public static int ll_scan = 2131296912;
		/**
		 * ll_tab_bottom sorts just before the seven ll_tab_ tab entries and takes 2131296913, so
		 * ll_tab_live starts at 2131296914. The row container and the tabs are therefore distinct
		 * ids even though they share the prefix.
		 */
		public static int ll_tab_bottom = 2131296913;
		public static int ll_tab_live = 2131296914;
		public static int ll_tab_mall = 2131296915;
		public static int ll_tab_review1 = 2131296916;
		public static int ll_tab_review2 = 2131296917;
		public static int ll_tab_shop = 2131296918;
		public static int ll_tab_short_play = 2131296919;
		public static int ll_tab_we = 2131296920;
		public static int ll_teenager = 2131296921;
		public static int ll_top = 2131296922;
		public static int ll_topic = 2131296923;
		public static int ll_wx = 2131296924;
		/**
		 * Three consecutive ids, 2131296925 to 2131296927, separate the load-more end, fail and
		 * loading views. Each state is looked up with its own field.
		 */
		public static int load_more_load_end_view = 2131296925;
		public static int load_more_load_fail_view = 2131296926;
		public static int load_more_loading_view = 2131296927;
		/**
		 * loadingView, loading_progress and loading_text are three more separate ids, 2131296928
		 * to 2131296930, distinct from the load_more entries just above despite the similar names.
		 */
		public static int loadingView = 2131296928;
		public static int loading_progress = 2131296929;
		public static int loading_text = 2131296930;
		public static int logout_ll = 2131296932;
		public static int logout_tv = 2131296933;
		public static int mCheckBox = 2131296937;
		public static int main = 2131296938;
		public static int main_ll = 2131296939;
		public static int materialHeader = 2131296947;
		public static int name_tv = 2131297007;
		public static int nickname_tv = 2131297020;
		public static int phone_et = 2131297065;
		public static int popularViewCard = 2131297071;
		public static int previewView = 2131297075;
		public static int privacy_policy_ll = 2131297076;
		public static int progressBar = 2131297078;
		public static int recyclerView = 2131297088;
		public static int recyclerViewPopular = 2131297089;
		public static int recycler_view = 2131297090;
		public static int refreshLayout = 2131297091;
		public static int rl_layout = 2131297104;
		public static int rl_top = 2131297105;
		public static int scanner_view = 2131297114;
		public static int scrollView = 2131297119;
		public static int self_push_item = 2131297134;
		public static int self_push_set = 2131297135;
		/**
		 * smartRefreshLayout, refreshLayout and swipe_layout are three different ids, 2131297149,
		 * 2131297091 and 2131297189; picking one finds only views registered under that id.
		 */
		public static int smartRefreshLayout = 2131297149;
		public static int software_rating_ll = 2131297157;
		public static int swipe_layout = 2131297189;
		public static int switch_debug = 2131297190;
		public static int switch_tbs = 2131297191;
		public static int tab_icon = 2131297193;
		public static int tab_title = 2131297194;
		public static int tips_tv = 2131297234;
		public static int tool_bar = 2131297241;
		public static int tvAgree = 2131297281;
		public static int tvBack = 2131297282;
		public static int tvBrowserUpdate = 2131297283;
		/**
		 * tvCancel, tv_cancel and btn_cancel are three ids: 2131297284, 2131297315 and 2131296397.
		 * The same holds for tvContent and tv_content, and for tvTitle and tv_title.
		 */
		public static int tvCancel = 2131297284;
		public static int tvContent = 2131297286;
		public static int tvDesc = 2131297287;
		public static int tvGo = 2131297289;
		public static int tvLogin = 2131297290;
		public static int tvName = 2131297291;
		public static int tvNo = 2131297293;
		public static int tvOtherLogin = 2131297295;
		public static int tvPhone = 2131297296;
		public static int tvPolicy = 2131297297;
		public static int tvPrivacy = 2131297298;
		public static int tvPrivacyProtocol = 2131297299;
		public static int tvProtocol = 2131297300;
		public static int tvTips = 2131297303;
		public static int tvTitle = 2131297304;
		public static int tvUpdateNow = 2131297305;
		public static int tvUserProtocol = 2131297306;
		public static int tvVersionName = 2131297307;
		public static int tvYes = 2131297308;
		public static int tv_btn = 2131297314;
		public static int tv_cancel = 2131297315;
		public static int tv_content = 2131297316;
		public static int tv_error = 2131297318;
		public static int tv_filings = 2131297319;
		public static int tv_logout = 2131297321;
		public static int tv_message = 2131297322;
		public static int tv_name = 2131297324;
		public static int tv_phone1 = 2131297328;
		public static int tv_prompt = 2131297329;
		public static int tv_search = 2131297330;
		public static int tv_slogan = 2131297331;
		public static int tv_tab_live = 2131297332;
		public static int tv_tab_mall = 2131297333;
		public static int tv_tab_review1 = 2131297334;
		public static int tv_tab_review2 = 2131297335;
		public static int tv_tab_shop = 2131297336;
		public static int tv_tab_short_play = 2131297337;
		public static int tv_tab_we = 2131297338;
		public static int tv_text = 2131297339;
		public static int tv_title = 2131297340;
		public static int tv_url = 2131297341;
		public static int tv_version = 2131297342;
		public static int tv_welcome = 2131297343;
		public static int tv_wx = 2131297344;
		public static int tv_wx1 = 2131297345;
		public static int user_agreement_ll = 2131297366;
		public static int viewEmpty = 2131297369;
		public static int viewPager = 2131297370;
		public static int viewTabPopularBg = 2131297371;
		public static int viewfinderView = 2131297381;
		public static int webView = 2131297384;
		/**
		 * web_view, 2131297386, is the highest view id; the group spans 2131296342 to this value
		 * with gaps, for example between viewTabPopularBg at 2131297371 and viewfinderView at
		 * 2131297381.
		 */
		public static int web_view = 2131297386;
		private id() {}
	}

	/**
	 * Integer ids. Fields whose names end in _color, _size, _y or _width still hold identifiers in
	 * this group, so the number stored in the field is not the color, size or position itself.
	 */
	public static final class integer {
		/**
		 * The group's twenty entries are consecutive, 2131361802 to 2131361821, in the same order
		 * as their names.
		 */
		public static int jiguang_phone_login_checkbox_size = 2131361802;
		public static int jiguang_phone_login_log_btn_height = 2131361803;
		public static int jiguang_phone_login_log_btn_text_color = 2131361804;
		public static int jiguang_phone_login_log_btn_text_size = 2131361805;
		public static int jiguang_phone_login_log_btn_width = 2131361806;
		public static int jiguang_phone_login_log_btn_y = 2131361807;
		public static int jiguang_phone_login_logo_height = 2131361808;
		public static int jiguang_phone_login_logo_width = 2131361809;
		public static int jiguang_phone_login_logo_y = 2131361810;
		public static int jiguang_phone_login_number_color = 2131361811;
		public static int jiguang_phone_login_number_size = 2131361812;
		public static int jiguang_phone_login_number_y = 2131361813;
		public static int jiguang_phone_login_other_phone_btn_y = 2131361814;
		public static int jiguang_phone_login_privacy_margin_bottom = 2131361815;
		public static int jiguang_phone_login_privacy_margin_left = 2131361816;
		public static int jiguang_phone_login_privacy_margin_right = 2131361817;
		public static int jiguang_phone_login_privacy_text_size = 2131361818;
		public static int jiguang_phone_login_slogan_text_color = 2131361819;
		public static int jiguang_phone_login_slogan_text_size = 2131361820;
		public static int jiguang_phone_login_slogan_y = 2131361821;
		private integer() {}
	}

	/**
	 * Layout ids. Variants such as fragment_live_home and fragment_live_home_styles1 to
	 * fragment_live_home_styles5 are six separate ids, 2131493016 to 2131493021, so choosing a
	 * variant means choosing a field.
	 */
	public static final class layout {
		public static int activity_agent = 2131492892;
		public static int activity_bind_wx_phone = 2131492893;
		public static int activity_guidance = 2131492895;
		public static int activity_h5_topic_live = 2131492896;
		public static int activity_h5_topic_live_tbs = 2131492897;
		/**
		 * Same name as id.activity_home but a different number, 2131492898. Code that mixes up the
		 * two groups passes a view id where a layout id is expected, or the reverse.
		 */
		public static int activity_home = 2131492898;
		public static int activity_ji_guang_login = 2131492899;
		public static int activity_jpush = 2131492900;
		public static int activity_privacy_policy = 2131492901;
		public static int activity_scanner = 2131492902;
		public static int activity_shop_live_switch = 2131492903;
		public static int activity_software_settings = 2131492908;
		public static int activity_splash = 2131492909;
		public static int activity_style4_hot_list = 2131492910;
		public static int activity_wechat_qrcode = 2131492911;
		public static int custom_tab_item = 2131492919;
		public static int dialog_h5_topic = 2131492938;
		public static int dialog_message = 2131492939;
		public static int dialog_protocol = 2131492941;
		public static int dialog_push = 2131492942;
		public static int dialog_slider_validation = 2131492943;
		public static int dialog_teenger_pass_word_input = 2131492944;
		public static int dialog_topic_search = 2131492945;
		public static int dialog_update_apk = 2131492946;
		public static int dialog_view_wechat_authorization = 2131492947;
		/**
		 * empty_channal_view, error_channal_view and loading_channal_view keep this spelling, and
		 * references must use it as written. Their values, 2131493007, 2131493008 and 2131493059,
		 * are not adjacent as a set.
		 */
		public static int empty_channal_view = 2131493007;
		public static int error_channal_view = 2131493008;
		public static int fragment_agent = 2131493009;
		public static int fragment_guidance_phone = 2131493010;
		public static int fragment_guidance_wechat = 2131493011;
		public static int fragment_h5_topic_live = 2131493012;
		public static int fragment_h5_topic_live_full_screen = 2131493013;
		public static int fragment_home_list = 2131493014;
		public static int fragment_live_home = 2131493016;
		public static int fragment_live_home_styles1 = 2131493017;
		public static int fragment_live_home_styles2 = 2131493018;
		public static int fragment_live_home_styles3 = 2131493019;
		public static int fragment_live_home_styles4 = 2131493020;
		public static int fragment_live_home_styles5 = 2131493021;
		public static int fragment_login = 2131493022;
		public static int fragment_main_mall = 2131493023;
		public static int fragment_privacy_policy = 2131493024;
		public static int fragment_push_set = 2131493025;
		public static int fragment_review = 2131493026;
		public static int fragment_review1 = 2131493027;
		public static int fragment_review2 = 2131493028;
		public static int fragment_shop_main = 2131493029;
		public static int fragment_software_settings = 2131493030;
		public static int fragment_student_home = 2131493031;
		public static int fragment_tbs_agent = 2131493032;
		public static int fragment_tbs_h5_topic_live = 2131493033;
		public static int fragment_tbs_h5_topic_live_full_screen = 2131493034;
		public static int fragment_tbs_shop_main = 2131493035;
		public static int fragment_tbs_we = 2131493036;
		public static int fragment_we = 2131493037;
		public static int fragment_wx_bind_phone = 2131493038;
		/**
		 * The history list items come in single and double column forms, with and without the 5
		 * after history, giving separate ids from 2131493042 to 2131493047.
		 */
		public static int item_history5_list_double_column = 2131493042;
		public static int item_history5_list_single_column = 2131493043;
		public static int item_history_list_double_column = 2131493044;
		public static int item_history_list_fragment = 2131493045;
		public static int item_history_list_h_fragment = 2131493046;
		public static int item_history_list_single_column = 2131493047;
		public static int item_shop_live_switch = 2131493048;
		public static int item_style4_hot_list = 2131493051;
		public static int item_style_hot_recommendations = 2131493052;
		public static int loading_channal_view = 2131493059;
		/**
		 * quick_view_load_more, 2131493126, is a layout id. It is not the same number as the
		 * load_more view ids in the id group, although the names overlap.
		 */
		public static int quick_view_load_more = 2131493126;
		public static int web_error_page = 2131493147;
		private layout() {}
	}

	/**
	 * Mipmap ids. The launcher icon has four consecutive entries, ic_launcher,
	 * ic_launcher_background, ic_launcher_foreground and ic_launcher_round, numbered 2131623942 to
	 * 2131623945.
	 */
	public static final class mipmap {
		public static int agreement_icon = 2131623936;
		public static int bg_meeting = 2131623937;
		public static int btn_back_normal = 2131623938;
		public static int check_updates_icon = 2131623939;
		public static int clear_cache_icon = 2131623940;
		public static int connect_mic_icon = 2131623941;
		public static int ic_launcher = 2131623942;
		public static int ic_launcher_background = 2131623943;
		public static int ic_launcher_foreground = 2131623944;
		public static int ic_launcher_round = 2131623945;
		public static int icon_back = 2131623946;
		public static int icon_back_black = 2131623947;
		public static int icon_bg_student_home = 2131623948;
		public static int icon_cancel_account = 2131623949;
		public static int icon_cha = 2131623950;
		public static int icon_circular_return = 2131623951;
		public static int icon_clear_input = 2131623952;
		public static int icon_debug_tbs = 2131623953;
		public static int icon_debug_web = 2131623954;
		public static int icon_home_cen = 2131623955;
		public static int icon_live_home_logo = 2131623956;
		public static int icon_live_home_right = 2131623957;
		public static int icon_live_scan_btn = 2131623958;
		public static int icon_live_styles_close = 2131623959;
		public static int icon_live_switch_back = 2131623960;
		public static int icon_login_bg = 2131623961;
		public static int icon_login_code = 2131623962;
		public static int icon_login_phone = 2131623963;
		public static int icon_login_pwd = 2131623964;
		public static int icon_login_wx = 2131623965;
		public static int icon_logo_live_home_go = 2131623966;
		/**
		 * Highlight and normal pairs, such as icon_main_live_popular_highlight (2131623967) and
		 * icon_main_live_popular_normal (2131623968), are separate ids, and in these pairs the
		 * highlight form takes the lower number.
		 */
		public static int icon_main_live_popular_highlight = 2131623967;
		public static int icon_main_live_popular_normal = 2131623968;
		public static int icon_main_live_recently_highlight = 2131623969;
		public static int icon_main_live_recently_normal = 2131623970;
		public static int icon_main_mall_highlight = 2131623971;
		public static int icon_main_mall_normal = 2131623972;
		public static int icon_main_shop_highlight = 2131623973;
		public static int icon_main_shop_normal = 2131623974;
		public static int icon_main_short_play_highlight = 2131623975;
		public static int icon_main_short_play_normal = 2131623976;
		public static int icon_main_short_play_white = 2131623977;
		public static int icon_no_live = 2131623978;
		public static int icon_no_net = 2131623979;
		public static int icon_photo = 2131623980;
		public static int icon_refresh = 2131623981;
		public static int icon_setting_msg = 2131623982;
		public static int icon_setting_right_arrow = 2131623983;
		public static int icon_setting_sms = 2131623984;
		public static int icon_shop_empty = 2131623985;
		public static int icon_shop_live_switch_bg = 2131623986;
		public static int icon_shop_live_switch_empty = 2131623987;
		public static int icon_shop_switch_live = 2131623988;
		/**
		 * The values jump from icon_shop_switch_live at 2131623988 to 2131624007 here, so mipmap
		 * ids, like the other groups, are not a dense run.
		 */
		public static int icon_student_home_scan = 2131624007;
		public static int icon_tab_live = 2131624008;
		public static int icon_tab_live_normal = 2131624009;
		public static int icon_tab_mine = 2131624010;
		public static int icon_tab_mine_normal = 2131624011;
		public static int icon_tab_review = 2131624012;
		public static int icon_tab_review_normal = 2131624013;
		public static int icon_wechat_authorization_tips = 2131624014;
		public static int login_bg = 2131624017;
		public static int login_text = 2131624018;
		public static int policy_icon = 2131624019;
		public static int score_icon = 2131624020;
		public static int select_no = 2131624021;
		public static int select_yes = 2131624022;
		public static int setting_icon = 2131624023;
		public static int wx_scan_line = 2131624024;
		private mipmap() {}
	}

	/**
	 * Raw resource ids; the three entries are consecutive, 2131755009 to 2131755011.
	 */
	public static final class raw {
		public static int keep_jiguang = 2131755009;
		public static int loading = 2131755010;
		public static int weixin_beep = 2131755011;
		private raw() {}
	}

	/**
	 * String ids; each field is the key for a piece of text, not the text itself. cancel and
	 * main_cancel, 2131820677 and 2131820958, are two different ids, and so are confirm and
	 * btn_confirm in the id group.
	 */
	public static final class string {
		public static int again_press_exit_app = 2131820571;
		public static int app_name = 2131820600;
		public static int base_log_permission_request = 2131820656;
		public static int base_web_scan_permission_request = 2131820663;
		public static int cancel = 2131820677;
		public static int close_app = 2131820682;
		public static int confirm = 2131820685;
		public static int h5_wechat_authorization_tip_content = 2131820883;
		public static int h5_wechat_authorization_tip_content_highlight = 2131820884;
		public static int home_no_live = 2131820893;
		public static int home_no_net = 2131820894;
		public static int home_refresh = 2131820895;
		/**
		 * The home_tab_ entries run from 2131820896 to 2131820901 and cover live, mall, mine,
		 * review1, review2 and shop. There is no short_play entry here, although the view id
		 * families include one.
		 */
		public static int home_tab_live = 2131820896;
		public static int home_tab_mall = 2131820897;
		public static int home_tab_mine = 2131820898;
		public static int home_tab_review1 = 2131820899;
		public static int home_tab_review2 = 2131820900;
		public static int home_tab_shop = 2131820901;
		public static int jiguang_phone_login_btn_img_path = 2131820910;
		public static int jiguang_phone_login_checked_img_path = 2131820911;
		public static int jiguang_phone_login_log_btn_text = 2131820912;
		public static int jiguang_phone_login_unchecked_img_path = 2131820913;
		public static int login_first_wx = 2131820928;
		/**
		 * login_first_wx and login_first_wx_phone are adjacent ids, 2131820928 and 2131820929; the
		 * longer name is a separate entry, not a variant chosen at run time.
		 */
		public static int login_first_wx_phone = 2131820929;
		public static int login_get_code = 2131820930;
		public static int login_hide_code = 2131820931;
		public static int login_hide_phone = 2131820932;
		public static int login_hide_pwd = 2131820933;
		public static int login_now = 2131820934;
		public static int login_other_phone = 2131820935;
		public static int login_phone = 2131820936;
		public static int login_phone_tip = 2131820937;
		public static int login_phone_verification = 2131820938;
		public static int login_phone_wechat_authorization_tip_content = 2131820939;
		public static int login_phone_wechat_authorization_tip_content_highlight = 2131820940;
		public static int login_wx = 2131820941;
		public static int main_cancel = 2131820958;
		public static int main_update_now = 2131820959;
		public static int not_have_external_storage = 2131821047;
		public static int protocol_welcome_content = 2131821054;
		public static int protocol_welcome_message = 2131821055;
		public static int proxy_login_for_enterprise_wechat_registration_currently_not_supported = 2131821056;
		public static int save_file_failed = 2131821061;
		public static int save_file_success = 2131821062;
		public static int slogan_splash = 2131821070;
		public static int style4_title_hot_live = 2131821093;
		public static int tab_text_1 = 2131821097;
		public static int tab_text_2 = 2131821098;
		public static int title_activity_test = 2131821100;
		public static int version = 2131821278;
		public static int writePermission_permission_request = 2131821279;
		/**
		 * The trailing underscore is part of the field name and must be kept in references.
		 */
		public static int you_are_sure_to_log_out_ = 2131821280;
		private string() {}
	}

	/**
	 * Style ids. The names use underscores, as in Theme_CustomApp_NoActionBar, and the four
	 * Theme_CustomApp entries are consecutive, 2131886676 to 2131886679.
	 */
	public static final class style {
		public static int BaseDialogStyle = 2131886369;
		public static int BaseEditText = 2131886370;
		public static int DialogAnimation = 2131886381;
		public static int EditText_LinearLayout = 2131886391;
		public static int RoundedBottom6dp = 2131886438;
		public static int RoundedTop24px = 2131886439;
		public static int RoundedTop6dp = 2131886440;
		/**
		 * Text_title2 and Text_title2_2 are two ids, 2131886649 and 2131886650. The _2 suffix
		 * names a separate style, not a second copy of the first.
		 */
		public static int Text_title2 = 2131886649;
		public static int Text_title2_2 = 2131886650;
		public static int Text_title3 = 2131886651;
		public static int Text_title4 = 2131886652;
		public static int Text_title5 = 2131886653;
		public static int Theme_CustomApp = 2131886676;
		public static int Theme_CustomApp_AppBarOverlay = 2131886677;
		public static int Theme_CustomApp_NoActionBar = 2131886678;
		public static int Theme_CustomApp_PopupOverlay = 2131886679;
		public static int base_image = 2131887255;
		public static int blue_btn = 2131887256;
		public static int courseware_dialog = 2131887259;
		private style() {}
	}

	/**
	 * Xml resource ids, the highest values in the class. file_paths and filepaths are distinct
	 * ids, 2132017155 and 2132017156, and provider_paths is a third, so a reference must name the
	 * exact one it needs.
	 */
	public static final class xml {
		public static int backup_rules = 2132017152;
		public static int data_extraction_rules = 2132017153;
		public static int file_paths = 2132017155;
		public static int filepaths = 2132017156;
		/**
		 * network_security_config sits at 2132017157, between filepaths and provider_paths. The
		 * gap at 2132017154, after data_extraction_rules, has no field in this group.
		 */
		public static int network_security_config = 2132017157;
		public static int provider_paths = 2132017158;
		private xml() {}
	}

}
