package org.nordavan.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.supercell.magic";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "3.124";
    public static final String APP_NAME = "Clash of Clans";
    public static final int APP_ICON = R.drawable.clash_icon;
    public static final String IPA_SHA256 = "1028f9f38e2f7fe5eb0bc6621621452ef762f58e0e99af3c3318aa218536470f";
}
