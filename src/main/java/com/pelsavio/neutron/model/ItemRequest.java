package com.pelsavio.neutron.model;

import com.pelsavio.neutron.FileAction;
import com.pelsavio.neutron.util.ApiUtils;

/**
 * Wraps a FileAction with the node URL it applies to, its value (a new name or modified time) and
 * the auth token.
 */
public class ItemRequest implements Validatable {
    private final FileAction action;
    public String url;
    public String value;
    private final String authToken;

    public ItemRequest(FileAction action, String url, String value, String authToken) {
        this.action = action;
        this.url = url;
        this.value = value;
        this.authToken = authToken;
    }

    public FileAction getAction() {
        return this.action;
    }

    public String getUrl() {
        return this.url;
    }

    public String getValue() {
        return this.value;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    @Override
    public boolean isValid() {
        // Reports missing when action is null or url or authToken is empty; value is not required.
        return this.action == null || ApiUtils.isEmpty(this.url) || ApiUtils.isEmpty(this.authToken);
    }
}
