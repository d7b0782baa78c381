package org.jaltavia.commontools;

/**
 * The app's identity for the token service: app_id in the body, appSign as the bearer value.
 * They must match the backend's settings (backend.appSign).
 */
public class KeyCenter {
    public static final String appID = "brtcdemo";
    public static final String appSign = "local-demo-app-sign";
}
