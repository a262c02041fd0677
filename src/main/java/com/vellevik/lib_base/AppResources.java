/*
 * Holds integer resource identifiers for the base library, grouped into nested classes by kind:
 * attributes, colors, drawables, view ids, layouts, strings, styles and styleables. Callers pass
 * these numbers to resource lookups; for example RequestResponseCode reads four of the string ids
 * through ResourceUtils.getString. The styleable group ties back to attr: its BannerIndicatorView
 * array lists the six attr values in order, and its index fields give each attribute's position in
 * that array. No state is shared beyond these static fields, and nothing here depends on call
 * order.
 */
package com.vellevik.lib_base;

/**
 * Only nested classes live here and the outer class has no fields of its own, so every reference
 * takes the form AppResources.kind.name.
 */
public final class AppResources {

    /**
     * Attribute ids for the banner indicator; the same six values reappear, in the same order, in
     * styleable.BannerIndicatorView, so a change here must be mirrored there or the index fields
     * will read the wrong entry.
     */
    public static final class attr {
        public static int indicatorDotHeight = 2130903744;
        public static int indicatorNormalColor = 2130903746;
        public static int indicatorNormalWidth = 2130903747;
        public static int indicatorSelectedColor = 2130903748;
        public static int indicatorSelectedWidth = 2130903749;
        public static int indicatorSpace = 2130903751;

        /**
         * A private constructor in each group keeps these holders from being instantiated; they
         * only namespace static fields.
         */
        private attr() {
        }
    }

    /**
     * Color ids. Since none of these fields is final, Java does not inline them into callers; each
     * use reads the field at run time, so callers see the value held here when they run.
     */
    public static final class color {

        public static int black = 2131034147;
        public static int colorPrimary = 2131034169;
        public static int color_00B849 = 2131034175;
        public static int color_161823 = 2131034176;
        public static int color_60646B = 2131034177;
        public static int color_8A9099 = 2131034178;
        public static int color_919499 = 2131034179;
        public static int color_D8D8D8 = 2131034180;
        public static int color_EDEDED = 2131034181;
        public static int color_F5F6F7 = 2131034182;
        public static int color_F5F7FA = 2131034183;
        public static int color_FF6633 = 2131034185;
        public static int navigationBarColor = 2131034949;
        public static int statusBarColor = 2131034971;
        public static int transparent = 2131034992;
        public static int white = 2131035081;

        private color() {
        }
    }

    /**
     * Drawable ids; each int is only a key for a drawable lookup and carries no meaning of its
     * own.
     */
    public static final class drawable {

        public static int base_permission_description_popup_bg = 2131165307;
        public static int icon_back = 2131165510;
        public static int icon_cha = 2131165511;
        public static int icon_refresh = 2131165515;
        public static int loading_bg = 2131165529;
        public static int shape_202124_a40_rx12 = 2131165610;
        public static int shape_transparent_a50_rx24 = 2131165629;
        public static int shape_white_r10 = 2131165634;
        public static int shape_white_r16 = 2131165635;
        public static int shape_white_r20 = 2131165636;
        public static int shape_white_r40 = 2131165637;
        public static int shape_white_r8 = 2131165638;
        public static int shape_white_rx24_a12 = 2131165640;
        public static int shape_white_top_r16 = 2131165641;
        public static int toast_bg = 2131165649;

        private drawable() {
        }
    }

    /**
     * View ids; an id only finds a view in a tree inflated from a layout that declares it, so
     * pairing one with the wrong layout yields no view.
     */
    public static final class id {

        public static int btn_center_line = 2131296398;
        public static int dialogRootView = 2131296481;
        public static int tvCancel = 2131297284;
        public static int tvContent = 2131297286;
        public static int tvFilingNumber = 2131297288;
        public static int tvOk = 2131297294;
        public static int tvTitle = 2131297304;
        public static int tv_msg = 2131297323;
        public static int tv_permission_description_message = 2131297326;
        public static int tv_text = 2131297339;

        private id() {
        }
    }

    /**
     * Layout ids for inflation; each one names a whole view tree, unlike the single-view ids
     * above.
     */
    public static final class layout {

        public static int base_permission_description_popup = 2131492914;
        public static int dialog_custom_loading = 2131492937;
        public static int dialog_msg = 2131492940;
        public static int toast_custom = 2131493134;
        public static int view_filing_number_info = 2131493146;

        private layout() {
        }
    }

    /**
     * String ids. The api29 and api30 activity recognition entries are separate names, so the
     * caller chooses one itself; the resource system does not pick between them.
     */
    public static final class string {

        public static int app_name = 2131820600;
        public static int base_common_permission_access_media_location = 2131820603;
        public static int base_common_permission_activity_recognition_api29 = 2131820604;
        public static int base_common_permission_activity_recognition_api30 = 2131820605;
        public static int base_common_permission_alarms_reminders = 2131820606;
        public static int base_common_permission_alert = 2131820607;
        public static int base_common_permission_all_file_access = 2131820608;
        public static int base_common_permission_allow_notifications = 2131820609;
        public static int base_common_permission_allow_notifications_access = 2131820610;
        public static int base_common_permission_apps_with_usage_access = 2131820611;
        public static int base_common_permission_background_default_option_label = 2131820612;
        public static int base_common_permission_background_location_fail_hint = 2131820613;
        public static int base_common_permission_background_sensors_fail_hint = 2131820614;
        public static int base_common_permission_body_sensors = 2131820615;
        public static int base_common_permission_body_sensors_background = 2131820616;
        public static int base_common_permission_calendar = 2131820617;
        public static int base_common_permission_call_logs = 2131820618;
        public static int base_common_permission_camera = 2131820619;
        public static int base_common_permission_colon = 2131820620;
        public static int base_common_permission_comma = 2131820621;
        public static int base_common_permission_contacts = 2131820622;
        public static int base_common_permission_denied = 2131820623;
        public static int base_common_permission_description_title = 2131820624;
        public static int base_common_permission_display_over_other_apps = 2131820625;
        public static int base_common_permission_do_not_disturb_access = 2131820626;
        public static int base_common_permission_fail_assign_hint = 2131820627;
        public static int base_common_permission_fail_hint = 2131820628;
        public static int base_common_permission_get_installed_apps = 2131820629;
        public static int base_common_permission_goto_setting_page = 2131820630;
        public static int base_common_permission_granted = 2131820631;
        public static int base_common_permission_ignore_battery_optimize = 2131820632;
        public static int base_common_permission_image_and_video = 2131820633;
        public static int base_common_permission_install_unknown_apps = 2131820634;
        public static int base_common_permission_location = 2131820635;
        public static int base_common_permission_location_background = 2131820636;
        public static int base_common_permission_manual_assign_fail_background_location_hint = 2131820637;
        public static int base_common_permission_manual_assign_fail_background_sensors_hint = 2131820638;
        public static int base_common_permission_manual_assign_fail_hint = 2131820639;
        public static int base_common_permission_manual_fail_hint = 2131820640;
        public static int base_common_permission_media_location_hint_fail = 2131820641;
        public static int base_common_permission_microphone = 2131820642;
        public static int base_common_permission_modify_system_settings = 2131820643;
        public static int base_common_permission_music_and_audio = 2131820644;
        public static int base_common_permission_nearby_devices = 2131820645;
        public static int base_common_permission_phone = 2131820646;
        public static int base_common_permission_picture_in_picture = 2131820647;
        public static int base_common_permission_post_notifications = 2131820648;
        public static int base_common_permission_sms = 2131820649;
        public static int base_common_permission_storage = 2131820650;
        public static int base_common_permission_unknown = 2131820651;
        public static int base_common_permission_vpn = 2131820652;
        /**
         * base_data_parsing_failure, base_network_connection_error,
         * base_network_connection_timeout and base_ssl_certificate_error are read by
         * RequestResponseCode's static fields, so renaming or removing one breaks that class at
         * compile time.
         */
        public static int base_data_parsing_failure = 2131820653;
        public static int base_i_know = 2131820654;
        public static int base_loading = 2131820655;
        public static int base_menu_cancel = 2131820657;
        public static int base_menu_sure = 2131820658;
        public static int base_network_connection_error = 2131820659;
        public static int base_network_connection_timeout = 2131820660;
        public static int base_scan_permission_request = 2131820661;
        public static int base_ssl_certificate_error = 2131820662;
        public static int not_have_external_storage = 2131821047;
        public static int save_file_failed = 2131821061;
        public static int save_file_success = 2131821062;

        private string() {
        }
    }

    /**
     * Style ids; each is a key for a theme or style defined elsewhere, not the style's attributes.
     */
    public static final class style {

        public static int BottomSheetDialogFragmentStyle = 2131886373;
        public static int BottomSheetDialogFragmentTheme = 2131886374;
        public static int FullScreenDialogThemeTransparent = 2131886395;
        public static int MsgDialogThemeR16 = 2131886419;
        public static int MsgDialogThemeTransparent = 2131886420;
        public static int TopRounded20ImageView = 2131886877;

        private style() {
        }
    }

    /**
     * Follows the styleable pattern: the array lists the attributes to read together, and each
     * index field is a slot in that array.
     */
    public static final class styleable {

        /**
         * Entries equal the attr values above in declared order; the index fields below rely on
         * this order, so inserting or reordering an entry shifts every later slot.
         */
        public static int[] BannerIndicatorView = {2130903744, 2130903746, 2130903747, 2130903748, 2130903749, 2130903751};
        /**
         * Worked example: BannerIndicatorView[BannerIndicatorView_indicatorDotHeight] is
         * BannerIndicatorView[0], which is 2130903744, the value of attr.indicatorDotHeight.
         */
        public static int BannerIndicatorView_indicatorDotHeight = 0;
        public static int BannerIndicatorView_indicatorNormalColor = 1;
        public static int BannerIndicatorView_indicatorNormalWidth = 2;
        public static int BannerIndicatorView_indicatorSelectedColor = 3;
        public static int BannerIndicatorView_indicatorSelectedWidth = 4;
        /**
         * Last slot: index 5 reads 2130903751, the value of attr.indicatorSpace; an index of 6 or
         * more would fall outside the six-entry array.
         */
        public static int BannerIndicatorView_indicatorSpace = 5;

        private styleable() {
        }
    }
}
