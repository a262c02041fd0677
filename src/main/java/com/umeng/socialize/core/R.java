package com.umeng.socialize.core;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int umeng_socialize_back_icon = 2131165828;
        public static int umeng_socialize_btn_bg = 2131165829;
        public static int umeng_socialize_copy = 2131165830;
        public static int umeng_socialize_copyurl = 2131165831;
        public static int umeng_socialize_delete = 2131165832;
        public static int umeng_socialize_edit_bg = 2131165833;
        public static int umeng_socialize_menu_default = 2131165835;
        public static int umeng_socialize_more = 2131165836;
        public static int umeng_socialize_share_music = 2131165837;
        public static int umeng_socialize_share_video = 2131165838;
        public static int umeng_socialize_share_web = 2131165839;

        private drawable() {
        }
    }

    public static final class id {

        public static int progress_bar_parent = 2131297080;
        public static int root = 2131297106;
        public static int socialize_image_view = 2131297154;
        public static int socialize_text_view = 2131297155;
        public static int umeng_back = 2131297346;
        public static int umeng_del = 2131297347;
        public static int umeng_image_edge = 2131297348;
        public static int umeng_share_btn = 2131297349;
        public static int umeng_share_icon = 2131297350;
        public static int umeng_socialize_follow = 2131297351;
        public static int umeng_socialize_follow_check = 2131297352;
        public static int umeng_socialize_share_bottom_area = 2131297353;
        public static int umeng_socialize_share_edittext = 2131297354;
        public static int umeng_socialize_share_titlebar = 2131297355;
        public static int umeng_socialize_share_word_num = 2131297356;
        public static int umeng_socialize_titlebar = 2131297357;
        public static int umeng_title = 2131297358;
        public static int umeng_web_title = 2131297359;
        public static int webView = 2131297384;

        private id() {
        }
    }

    public static final class layout {

        public static int socialize_share_menu_item = 2131493130;
        public static int umeng_socialize_oauth_dialog = 2131493143;
        public static int umeng_socialize_share = 2131493144;

        private layout() {
        }
    }

    public static final class string {

        public static int umeng_socialize_sharetodouban = 2131821272;
        public static int umeng_socialize_sharetolinkin = 2131821273;
        public static int umeng_socialize_sharetorenren = 2131821274;
        public static int umeng_socialize_sharetosina = 2131821275;
        public static int umeng_socialize_sharetotencent = 2131821276;
        public static int umeng_socialize_sharetotwitter = 2131821277;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_UMDefault = 2131886762;
        public static int umeng_socialize_popup_dialog = 2131887296;

        private style() {
        }
    }
}
