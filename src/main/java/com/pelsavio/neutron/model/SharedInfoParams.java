package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

/**
 * type is "SharedWithMe" or "SharedByMe"; SyncProvider sets url from the session to match.
 */
public class SharedInfoParams implements Validatable {
    public String url;
    public String type;
    private String authToken;

    public String getType() {
        return this.type;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    @Override
    public boolean isValid() {
        // url is not required: it comes from the session.
        return ApiUtils.isEmpty(this.type) || ApiUtils.isEmpty(this.authToken);
    }
}
