package ru.ralsaria.safebridge;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.ralsaria.safebridge";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.19";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 19;
    public static final String SAFEBRIDGE_API_BASE = "https://activation.service.example:8443";
}
