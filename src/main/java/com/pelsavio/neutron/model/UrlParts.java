package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

public class UrlParts implements Validatable {
    private final String service;
    private final String loginName;
    private final String password;
    private final String realm;
    private String authToken;
    private final String server;
    private String columns;

    /**
     * Holds an existing auth token; the login fields stay null.
     */
    public UrlParts(String authToken) {
        this.authToken = authToken;
        this.service = null;
        this.realm = null;
        this.password = null;
        this.loginName = null;
        this.server = null;
    }

    /**
     * Holds the login fields; authToken stays null.
     */
    public UrlParts(String server, String loginName, String password, String realm, String service) {
        this.server = server;
        this.loginName = loginName;
        this.password = password;
        this.realm = realm;
        this.service = service;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getServer() {
        return this.server;
    }

    public String getLoginName() {
        return this.loginName;
    }

    public String getPassword() {
        return this.password;
    }

    @Override
    public boolean isValid() {
        // A non-empty authToken always passes. Without it, all five login fields must be non-empty,
        // so a login with no realm or service is reported missing.
        return ApiUtils.isEmpty(this.authToken) && (ApiUtils.isEmpty(this.server) || ApiUtils.isEmpty(this.loginName) || ApiUtils.isEmpty(this.password) || ApiUtils.isEmpty(this.realm) || ApiUtils.isEmpty(this.service));
    }

    public String getRealm() {
        return this.realm;
    }

    public String getService() {
        return this.service;
    }

    public String getColumns() {
        return this.columns;
    }
}
