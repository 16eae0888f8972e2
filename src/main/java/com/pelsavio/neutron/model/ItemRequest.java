package com.pelsavio.neutron.model;

import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.util.ApiUtils;

/**
 * Wraps a FileAction with the file name, MIME type and URI it applies to.
 */
public class ItemRequest implements Validatable {
    private final FileAction item;
    public String fileName;
    public String mimeType;
    private final String uri;

    public ItemRequest(FileAction item, String fileName, String mimeType, String uri) {
        this.item = item;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public FileAction getItem() {
        return this.item;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getUri() {
        return this.uri;
    }

    @Override
    public boolean isValid() {
        // Reports missing when item is null or fileName or uri is empty; mimeType is not required.
        return this.item == null || ApiUtils.isEmpty(this.fileName) || ApiUtils.isEmpty(this.uri);
    }
}
