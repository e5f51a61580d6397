package ru.alrevel.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.alrevel.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
    public static final boolean DEBUG = false;
    public static final boolean SELF_UPDATE = true;
}
