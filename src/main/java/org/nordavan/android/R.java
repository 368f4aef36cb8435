package org.nordavan.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int clash_icon = 0x7f010000;
        public static final int icon = 0x7f010001;
        public static final int icon_preview = 0x7f010002;
        public static final int icon_unofficial = 0x7f010003;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f020000;

        private string() {}
    }
}
