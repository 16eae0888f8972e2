package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

/**
 * Parameters of a folder listing. path is the folder URL (empty lists the files root); columns may
 * be empty and may carry extra query text. page 0 lists without paging.
 */
public class BaseEntry implements Validatable {
    public String name;
    public String path;
    public String columns;
    private final String authToken;
    private String thumbSize;
    private int page;
    private int perPage;

    public BaseEntry(String path, String columns, String authToken) {
        this.path = path;
        this.columns = columns;
        this.authToken = authToken;
    }

    public String getPath() {
        return this.path;
    }

    public String getUrl() {
        return this.path;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getColumns() {
        return this.columns;
    }

    public String getThumbSize() {
        return this.thumbSize;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return this.perPage;
    }

    @Override
    public boolean isValid() {
        // Only the token is required; an empty path is filled in by SyncProvider.
        return ApiUtils.isEmpty(this.authToken);
    }
}
