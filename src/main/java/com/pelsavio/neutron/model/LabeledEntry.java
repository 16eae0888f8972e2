/*
 * Adds a label to BaseEntry and requires it, along with name and BaseEntry's own checks.
 */
package com.pelsavio.neutron.model;

import com.pelsavio.neutron.util.ApiUtils;

public class LabeledEntry extends BaseEntry {
    private String label;

    @Override
    public boolean isValid() {
        return ApiUtils.isEmpty(this.name) || ApiUtils.isEmpty(this.label) || super.isValid();
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Passes null for all three BaseEntry constructor arguments.
     */
    protected LabeledEntry() {
        super(null, null, null);
    }
}
