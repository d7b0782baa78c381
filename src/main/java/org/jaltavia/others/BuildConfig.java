package org.jaltavia.others;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "org.jaltavia.others";
    public static final String BUILD_TYPE = "debug";
}
