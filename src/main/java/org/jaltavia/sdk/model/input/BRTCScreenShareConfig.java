package org.jaltavia.sdk.model.input;

import android.view.View;

/**
 * Screen sharing options. floatingView, when set, is shown above other apps while sharing.
 */
public class BRTCScreenShareConfig {
    public View floatingView;

    public BRTCScreenShareConfig() {
    }
}
