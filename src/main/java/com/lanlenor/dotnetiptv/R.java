package com.lanlenor.dotnetiptv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099750;

        private color() {
        }
    }

    public static final class drawable {
        public static int a_sports = 2131230760;
        public static int and_picture = 2131230840;
        public static int atn_bangla = 2131230841;
        public static int atn_news = 2131230842;
        public static int banglavision = 2131230845;
        public static int bensports_1 = 2131230846;
        public static int bensports_2 = 2131230847;
        public static int bn_sports_1 = 2131230848;
        public static int bn_sports_2 = 2131230849;
        public static int btv = 2131230858;
        public static int channel_i = 2131230859;
        public static int cn_network = 2131230860;
        public static int colors_bangla = 2131230861;
        public static int colors_bangla_cinema = 2131230862;
        public static int colors_hindi = 2131230863;
        public static int dbc_news = 2131230864;
        public static int discovery = 2131230870;
        public static int duronto_tv = 2131230871;
        public static int ekattor_tv = 2131230872;
        public static int enter10_bangla = 2131230873;
        public static int gtv = 2131230955;
        public static int ic_launcher = 2131230966;
        public static int jalsha_movies = 2131230976;
        public static int jamuna_tv = 2131230977;
        public static int live_sports = 2131230978;
        public static int logo_9xm = 2131230979;
        public static int maasranga_tv = 2131230991;
        public static int national_geographic = 2131231039;
        public static int nick = 2131231041;
        public static int ntv = 2131231055;
        public static int pogo = 2131231056;
        public static int ptv = 2131231057;
        public static int rtv = 2131231058;
        public static int sangeet_bangla = 2131231059;
        public static int somoy_tv = 2131231060;
        public static int sony_aath = 2131231061;
        public static int sony_ent = 2131231062;
        public static int sony_max = 2131231063;
        public static int sony_pix = 2131231064;
        public static int sony_ten1 = 2131231065;
        public static int sony_ten2 = 2131231066;
        public static int sony_ten3 = 2131231067;
        public static int splash_banner = 2131231068;
        public static int star_gold = 2131231069;
        public static int star_gold_select = 2131231070;
        public static int star_jalsha = 2131231071;
        public static int star_movies = 2131231072;
        public static int star_plus = 2131231073;
        public static int star_sports_1 = 2131231074;
        public static int star_sports_2 = 2131231075;
        public static int star_sports_select_1 = 2131231076;
        public static int star_sports_select_2 = 2131231077;
        public static int t_sports = 2131231078;
        public static int tv_banner = 2131231082;
        public static int zee_bangla = 2131231083;
        public static int zee_bangla_cinema = 2131231084;
        public static int zee_cinema = 2131231085;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;

        private style() {
        }
    }
}
