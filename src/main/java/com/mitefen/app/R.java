package com.mitefen.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f06003f;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f080050;
        public static int bg_osd_bottom = 0x7f080051;
        public static int bg_osd_circle = 0x7f080052;
        public static int bg_osd_pill = 0x7f080053;
        public static int bg_osd_top = 0x7f080054;
        public static int ic_launcher_background = 0x7f0800b6;
        public static int ic_launcher_foreground = 0x7f0800b7;
        public static int splash = 0x7f0800c6;
        public static int tv_banner = 0x7f0800ca;
        private drawable() {}
    }

    public static final class id {

        public static int btn_aspect = 0x7f0a0043;
        public static int btn_audio = 0x7f0a0044;
        public static int btn_back = 0x7f0a0045;
        public static int btn_cancel_next_episode = 0x7f0a0046;
        public static int btn_ch_next = 0x7f0a0047;
        public static int btn_ch_prev = 0x7f0a0048;
        public static int btn_close_player = 0x7f0a0049;
        public static int btn_lock = 0x7f0a004a;
        public static int btn_next_episode = 0x7f0a004b;
        public static int btn_pip = 0x7f0a004c;
        public static int btn_play_pause = 0x7f0a004d;
        public static int btn_resync = 0x7f0a004e;
        public static int btn_subtitles = 0x7f0a004f;
        public static int btn_unlock = 0x7f0a0050;

        public static int epg_next_text = 0x7f0a0068;
        public static int epg_now_text = 0x7f0a0069;
        public static int epg_overlay_box = 0x7f0a006a;

        public static int gesture_indicator = 0x7f0a00a7;
        public static int next_episode_bar = 0x7f0a00bf;

        public static int osd_bottom_bar = 0x7f0a00c8;
        public static int osd_center_controls = 0x7f0a00c9;
        public static int osd_quick_bar = 0x7f0a00ca;
        public static int osd_quick_scroll = 0x7f0a00cb;
        public static int osd_top_bar = 0x7f0a00cc;

        public static int player_badge = 0x7f0a00ce;
        public static int player_counter = 0x7f0a00cf;
        public static int player_title = 0x7f0a00d0;
        public static int player_view = 0x7f0a00d1;

        public static int txt_time_current = 0x7f0a0114;
        public static int txt_time_total = 0x7f0a0115;
        public static int vod_seek_row = 0x7f0a0120;
        public static int vod_seekbar = 0x7f0a0121;

        private id() {}
    }

    public static final class layout {

        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100024;
        public static int package_name = 0x7f10005a;
        public static int title_activity_main = 0x7f10005d;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        private xml() {}
    }
}
