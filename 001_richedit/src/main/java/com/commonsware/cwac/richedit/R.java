package com.commonsware.cwac.richedit;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_action_format_dark=0x7f020000;
    }
    public static final class id {
        public static int cwac_richedittext_bold=0x7f05000b;
        public static int cwac_richedittext_center=0x7f050009;
        public static int cwac_richedittext_effects=0x7f05000d;
        public static int cwac_richedittext_fonts=0x7f05000e;
        public static int cwac_richedittext_format=0x7f050004;
        public static int cwac_richedittext_italic=0x7f05000c;
        public static int cwac_richedittext_mono=0x7f050007;
        public static int cwac_richedittext_normal=0x7f050008;
        public static int cwac_richedittext_opposite=0x7f05000a;
        public static int cwac_richedittext_sans=0x7f050006;
        public static int cwac_richedittext_serif=0x7f050005;
        public static int cwac_richedittext_strike=0x7f050001;
        public static int cwac_richedittext_subscript=0x7f050003;
        public static int cwac_richedittext_superscript=0x7f050002;
        public static int cwac_richedittext_underline=0x7f050000;
    }
    public static final class menu {
        public static int cwac_richedittext_effects=0x7f040000;
        public static int cwac_richedittext_entry=0x7f040001;
        public static int cwac_richedittext_fonts=0x7f040002;
        public static int cwac_richedittext_lines=0x7f040003;
        public static int cwac_richedittext_main=0x7f040004;
    }
    public static final class string {
        public static int app_name=0x7f030001;
        public static int bold=0x7f030002;
        public static int center=0x7f030010;
        public static int effects=0x7f03000b;
        public static int fonts=0x7f03000c;
        public static int format=0x7f03000d;
        public static int hello=0x7f030000;
        public static int italic=0x7f030003;
        public static int lines=0x7f03000e;
        public static int mono=0x7f03000a;
        public static int normal=0x7f03000f;
        public static int opposite=0x7f030011;
        public static int sans=0x7f030008;
        public static int serif=0x7f030009;
        public static int strikethrough=0x7f030005;
        public static int subscript=0x7f030007;
        public static int superscript=0x7f030006;
        public static int underline=0x7f030004;
    }
}
