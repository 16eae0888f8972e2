package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

/**
 * enabled starts false and changes only through setEnabled; url stays public and mutable while
 * user and key are final.
 */
public class Credentials implements Validatable {
    private boolean enabled = false;
    private final String key;
    private final String user;
    public String url;

    public Credentials(String url, String user, String key) {
        this.url = url;
        this.user = user;
        this.key = key;
    }

    public String getUrl() {
        return this.url;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUser() {
        return this.user;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public boolean isValid() {
        // Reports missing when url or key is empty; user is never checked.
        return ApiUtils.isEmpty(this.url) || ApiUtils.isEmpty(this.key);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
