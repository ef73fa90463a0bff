package si.garratia.paywall.townnews;

public final class R {
    public static final class string {
        public static final int townnews_hint_username=0x7f090462;
        public static final int app_name=0x7f090308;
        public static final int townnews_authentication_required=0x7f09045f;
        public static final int townnews_hint_password=0x7f090461;
        public static final int townnews_login=0x7f090464;
        public static final int townnews_invalid_username_or_password=0x7f090463;
        public static final int townnews_cancel=0x7f090460;
    }
    public static final class id {
        public static final int townNewsCancel=0x7f1101a9;
        public static final int townNewsUsername=0x7f1101a2;
        public static final int townNewsProgress=0x7f1101a7;
        public static final int townNewsError=0x7f1101a8;
        public static final int townNewsLoginButton=0x7f1101a6;
        public static final int townNewsUsernameClear=0x7f1101a3;
        public static final int townNewsPassword=0x7f1101a4;
        public static final int townNewsPasswordClear=0x7f1101a5;
        public static final int townNewsTitle=0x7f1101a1;
    }
    public static final class dimen {
        public static final int town_news_edit_text_bottom_padding=0x7f0c00fd;
        public static final int townnews_cancel_top_margin=0x7f0c0101;
        public static final int townnews_main_padding=0x7f0c0103;
        public static final int town_news_clear_text_right_padding=0x7f0c00fb;
        public static final int townnews_topbotom_margin=0x7f0c0107;
        public static final int townnews_progress_right_margin=0x7f0c0104;
        public static final int townnews_title=0x7f0c0106;
        public static final int townnews_text=0x7f0c0105;
        public static final int townnews_button_topbottom_padding=0x7f0c00ff;
        public static final int townnews_error=0x7f0c0102;
        public static final int town_news_edit_text_right_padding=0x7f0c00fe;
        public static final int town_news_clear_text_top_margin=0x7f0c00fc;
        public static final int townnews_cancel_text=0x7f0c0100;
    }
    public static final class drawable {
        public static final int clear_text=0x7f0200d2;
        public static final int clear_text_selected=0x7f0200d3;
        public static final int town_news_clear_image_selector=0x7f0202c0;
        public static final int town_news_cancel_selector=0x7f0202bf;
        public static final int town_news_text_field=0x7f0202c2;
        public static final int town_news_login_button_selector=0x7f0202c1;
    }
    public static final class layout {
        public static final int paywall_dialog=0x7f03009a;
    }
    public static final class color {
        public static final int townnews_button=0x7f0f00dd;
        public static final int townnews_edit_text_line=0x7f0f00e2;
        public static final int townnews_button_text_loading=0x7f0f00e0;
        public static final int townnews_button_text=0x7f0f00df;
        public static final int townnews_cancel_selected=0x7f0f00e1;
        public static final int townnews_error=0x7f0f00e3;
        public static final int townnews_background=0x7f0f00dc;
        public static final int townnews_hint_text=0x7f0f00e4;
        public static final int townnews_main_text=0x7f0f00e5;
        public static final int townnews_button_selected=0x7f0f00de;
    }
    public static final class style {
        public static final int TownNewsDialog=0x7f0b01a1;
    }
}
