package com.prirero.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final boolean APP_LOGS_ENABLED = false;
    public static final String APPLICATION_ID = "com.prirero.temss17";
    public static final String BRANDING_CODE = "temss17";
    public static final String FLAVOR = "casual";

    public static final String FILE_PROVIDER_AUTHORITY = "com.prirero.temss17.fileprovider";

    public static final String OS = "android";
    public static final int VERSION_CODE = 1460101;
    public static final String VERSION_NAME = ":1.46.1+1";

    public static final String SEM_VERSION = "1.46.1+1";
    public static final String SOURCE_VERSION = "1.46.1";

    public static final String BUILD_ISO8610_DATE_TIME = "2019-11-21T08:05:51Z";
    public static final String LAST_BRANCH_COMMIT = "e9182ac";
    public static final String BRANCH = "";
    public static final String DS_SERVER_URL = "";
    public static final String IDS_SERVER_URL = "";
    public static final String WIKITUDE_LICENSE = "";
}
