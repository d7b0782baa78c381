/*
 * Makes sure a bundled font asset exists in the app cache directory and returns its absolute path.
 * The asset is copied only when the file is not already there, and an existing file is reused as
 * is. null is returned only when the copy throws an IOException.
 */
package org.jaltavia.webrtc.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FontUtils {

    private static final String DEFAULT_FONT_NAME = "SourceHanSansCN-Regular.otf";

    public static String createDefaultFont(Context context) {
        String fontPath = context.getCacheDir().getAbsolutePath();
        fontPath += ("/" + DEFAULT_FONT_NAME);
        File file = new File(fontPath);
        if (file.exists()) {
            return fontPath;
        }

        try {
            AssetUtils.copyAssetData(file.getAbsolutePath(), DEFAULT_FONT_NAME, context);
            return fontPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
