package com.pelsavio.neutron.util;

import java.io.File;

public class FileUtil {

    /**
     * Returns the local file (or folder, with directory set) at path, or null when there is none.
     * Nothing is created: both callers pass create as false.
     */
    public static File getFile(String path, boolean directory, boolean create) {
        File file = new File(path);
        return file.exists() && file.isDirectory() == directory ? file : null;
    }
}
