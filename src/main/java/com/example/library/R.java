package com.example.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int sb_circleColor = 0x7f04035c;
        public static final int sb_circleRadius = 0x7f04035d;
        public static final int sb_closeBackground = 0x7f04035e;
        public static final int sb_interpolator = 0x7f04035f;
        public static final int sb_openBackground = 0x7f040360;
        public static final int sb_status = 0x7f040361;

        private attr() {
        }
    }

    public static final class id {
        public static final int Accelerate = 0x7f0a0001;
        public static final int AccelerateDecelerate = 0x7f0a0002;
        public static final int Decelerate = 0x7f0a0006;
        public static final int Linear = 0x7f0a0008;
        public static final int LinearOutSlowIn = 0x7f0a0009;
        public static final int Overshoot = 0x7f0a000c;
        public static final int close = 0x7f0a00b9;
        public static final int open = 0x7f0a01d8;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f12001d;

        private string() {
        }
    }

    public static final class styleable {
        public static final int SwitchButton_sb_circleColor = 0x00000000;
        public static final int SwitchButton_sb_circleRadius = 0x00000001;
        public static final int SwitchButton_sb_closeBackground = 0x00000002;
        public static final int SwitchButton_sb_interpolator = 0x00000003;
        public static final int SwitchButton_sb_openBackground = 0x00000004;
        public static final int SwitchButton_sb_status = 0x00000005;
        public static final int[] SwitchButton = {
            0x7f04035c, 0x7f04035d, 0x7f04035e, 0x7f04035f, 0x7f040360,
            0x7f040361
        };

        private styleable() {
        }
    }
}
