package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

/**
 * Parameters of a file info request. tokenIncluded starts false and changes only through
 * setTokenIncluded; url stays public and mutable while columns and authToken are final.
 */
public class Credentials implements Validatable {
    private boolean tokenIncluded = false;
    private final String authToken;
    private final String columns;
    public String url;

    public Credentials(String url, String columns, String authToken) {
        this.url = url;
        this.columns = columns;
        this.authToken = authToken;
    }

    public String getUrl() {
        return this.url;
    }

    public void setTokenIncluded(boolean tokenIncluded) {
        this.tokenIncluded = tokenIncluded;
    }

    public String getColumns() {
        return this.columns;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    @Override
    public boolean isValid() {
        // Reports missing when url or authToken is empty; columns is never checked.
        return ApiUtils.isEmpty(this.url) || ApiUtils.isEmpty(this.authToken);
    }

    public boolean isTokenIncluded() {
        return this.tokenIncluded;
    }
}
