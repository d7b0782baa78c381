/*
 * Copies one file out of the app's assets to a given filesystem path in 1 KB chunks, closing both
 * streams through try-with-resources.
 */
package org.jaltavia.webrtc.sdk.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AssetUtils {

    static void copyAssetData(String outFile, String inFile, Context context) throws IOException {
        // Failures are only logged, never propagated to the caller
        try (OutputStream myOutput = new FileOutputStream(outFile);
             InputStream myInput = context.getAssets().open(inFile)) {
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            // read returns -1 at the end of the asset, which ends the loop; FileOutputStream
            // truncates an existing outFile before the copy starts.
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            myOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
