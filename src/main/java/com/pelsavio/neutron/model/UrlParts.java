package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

public class UrlParts implements Validatable {
    private final String fragment;
    private final String host;
    private final String path;
    private final String query;
    private String raw;
    private final String scheme;
    private String token;

    /**
     * Holds an unparsed URL; every component stays null.
     */
    public UrlParts(String raw) {
        this.raw = raw;
        this.fragment = null;
        this.query = null;
        this.path = null;
        this.host = null;
        this.scheme = null;
    }

    /**
     * Holds split components; raw stays null.
     */
    public UrlParts(String scheme, String host, String path, String query, String fragment) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.query = query;
        this.fragment = fragment;
    }

    public String getRaw() {
        return this.raw;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isValid() {
        // A non-empty raw always passes. Without raw, all five parts must be non-empty, so a URL
        // with no query or fragment is reported missing.
        return ApiUtils.isEmpty(this.raw) && (ApiUtils.isEmpty(this.scheme) || ApiUtils.isEmpty(this.host) || ApiUtils.isEmpty(this.path) || ApiUtils.isEmpty(this.query) || ApiUtils.isEmpty(this.fragment));
    }

    public String getQuery() {
        return this.query;
    }

    public String getFragment() {
        return this.fragment;
    }

    public String getToken() {
        return this.token;
    }
}
