package org.jaltavia.commontools;

import java.io.File;

public class FileUtil {

    // Makes the folder when it is missing; true when it exists afterwards.
    public static boolean fileIsExist(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.exists();
    }
}
