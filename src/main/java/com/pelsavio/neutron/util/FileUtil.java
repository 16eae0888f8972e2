package com.pelsavio.neutron.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns the local file (or folder, with directory set) at path, or null when there is none.
     * With create set a missing one is made first. Both callers pass false, false.
     */
    public static File getFile(String path, boolean directory, boolean create) {
        File file = new File(path);
        if (create && !file.exists()) {
            try {
                if (directory) {
                    file.mkdirs();
                } else {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.exists() && file.isDirectory() == directory ? file : null;
    }
}
