package net.prilebex.arpaplayer;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int dimension_hight=0x7f050003;
        public static final int dimension_width=0x7f050002;
    }
    public static final class drawable {
        public static final int arpa_player=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int logo_portada=0x7f020002;
    }
    public static final class id {
        public static final int action_settings=0x7f090001;
        public static final int imageView1=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class raw {
        public static final int arpatarget1=0x7f040000;
        public static final int arpatarget1t=0x7f040001;
        public static final int arpatarget2=0x7f040002;
        public static final int arpatarget2t=0x7f040003;
        public static final int arpatarget3=0x7f040004;
        public static final int arpatarget3t=0x7f040005;
        public static final int arpatarget4=0x7f040006;
        public static final int arpatarget4t=0x7f040007;
        public static final int arpatarget5=0x7f040008;
        public static final int arpatarget5t=0x7f040009;
        public static final int license=0x7f04000a;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int AppThemeConFondo=0x7f070002;
    }
}
