package org.jaltavia.sdk.adapter;

/**
 * Package-private, so only classes in org.jaltavia.sdk.adapter can read these values.
 */
class InternalConstant {

    /**
     * This is a path with a leading slash and no host.
     */
    static final String CHECK_TOKEN_API = "/api/v1/getCert";

    static final String DEFAULT_SERVER_URL = "https://rtc-apitest.example";

}
