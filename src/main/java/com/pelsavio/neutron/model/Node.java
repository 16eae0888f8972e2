/*
 * Holds a tree node's path, display name, full name and a raw property map. isValid returns true
 * when path or displayName is empty.
 */
package com.pelsavio.neutron.model;

import java.util.HashMap;

import com.pelsavio.neutron.util.ApiUtils;

public class Node implements Validatable {
    public String displayName;
    public String fullName;
    private String path;
    private HashMap properties;

    public String getPath() {
        return this.path;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns the node's own map reference, so a caller that changes it changes this node.
     */
    public HashMap getProperties() {
        return this.properties;
    }

    public String getFullName() {
        return this.fullName;
    }

    @Override
    public boolean isValid() {
        return ApiUtils.isEmpty(this.path) || ApiUtils.isEmpty(this.displayName);
    }
}
