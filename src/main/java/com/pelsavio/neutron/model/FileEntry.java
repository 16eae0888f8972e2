/*
 * Read-only view of one file entry: its name, parent and own path, size, share flag, and thumbnail
 * and download URLs. The class has only getters, and isValid checks just two of these fields.
 */
package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

public class FileEntry implements Validatable {
    private String downloadUrl;
    private String name;
    private String parentPath;
    private String path;
    private boolean shared;
    private long size;
    private String thumbUrl;

    public String getName() {
        return this.name;
    }

    public String getParentPath() {
        return this.parentPath;
    }

    public String getPath() {
        return this.path;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Returns true, meaning a value is missing, when name or parentPath is empty; path, size and
     * the URLs are not checked.
     */
    @Override
    public boolean isValid() {
        return ApiUtils.isEmpty(this.name) || ApiUtils.isEmpty(this.parentPath);
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public boolean isShared() {
        return this.shared;
    }
}
