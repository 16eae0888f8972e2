package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

/**
 * body is the whole MIME message that is posted; SyncProvider sets url to the session's e-mail
 * service.
 */
public class EmailParams implements Validatable {
    public String url;
    private String authToken;
    private String body;

    public String getAuthToken() {
        return this.authToken;
    }

    public String getBody() {
        return this.body;
    }

    @Override
    public boolean isValid() {
        // url is not required: it comes from the session.
        return ApiUtils.isEmpty(this.authToken) || ApiUtils.isEmpty(this.body);
    }
}
