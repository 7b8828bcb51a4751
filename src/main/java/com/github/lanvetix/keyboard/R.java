package com.github.lanvetix.keyboard;

public final class R {
    public static final class style {
        public static final int KeyboardInputNumber=0x7f0a00ac;
        public static final int KeyboardInputNumber_Password=0x7f0a00ad;
        public static final int keyboard_dialog=0x7f0a013e;
    }
    public static final class dimen {
        public static final int keyboard_key_gap=0x7f09005c;
        public static final int keyboard_key_height=0x7f09005d;
        public static final int keyboard_key_radius=0x7f09005e;
    }
    public static final class color {
        public static final int keyboard_background=0x7f0e0034;
        public static final int keyboard_key_frontend_color_normal=0x7f0e0035;
        public static final int keyboard_key_frontend_color_pressed=0x7f0e0036;
        public static final int keyboard_key_text=0x7f0e0037;
    }
    public static final class drawable {
        public static final int keyboard_bg_key=0x7f020097;
        public static final int keyboard_bg_number=0x7f020098;
        public static final int keyboard_key_bg_normal=0x7f020099;
        public static final int keyboard_key_bg_pressed=0x7f02009a;
    }
    public static final class id {
        public static final int keyboard_commit=0x7f0f0158;
        public static final int keyboard_number_0=0x7f0f0009;
        public static final int keyboard_number_1=0x7f0f000a;
        public static final int keyboard_number_2=0x7f0f000b;
        public static final int keyboard_number_3=0x7f0f000c;
        public static final int keyboard_number_4=0x7f0f000d;
        public static final int keyboard_number_5=0x7f0f000e;
        public static final int keyboard_number_6=0x7f0f000f;
        public static final int keyboard_view=0x7f0f0157;
    }
    public static final class layout {
        public static final int keyboard_password=0x7f04004d;
        public static final int keyboard_vehicle_plate=0x7f04004e;
    }
    public static final class mipmap {
        public static final int keyboard_icon_done=0x7f030001;
    }
    public static final class xml {
        public static final int keyboard_numbers=0x7f060000;
        public static final int keyboard_vehicle_code=0x7f060001;
        public static final int keyboard_vehicle_number=0x7f060002;
        public static final int keyboard_vehicle_number_extra=0x7f060003;
        public static final int keyboard_vehicle_province=0x7f060004;
    }
}
