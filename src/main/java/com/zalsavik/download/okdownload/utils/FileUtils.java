package com.zalsavik.download.okdownload.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Creates the file and any missing parent folders. Returns true when the file exists afterwards.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.e(e.toString());
            return false;
        }
    }
}
