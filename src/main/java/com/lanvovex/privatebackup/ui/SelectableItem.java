/*
 * Holds the state that one selectable row is drawn from. This covers its label and display text,
 * the icon resource ids for its enabled, disabled and error looks, and whether it is checkable,
 * selected or errored. It also holds its CheckStatus, which starts as None.
 */
package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.b.CheckStatus;
import com.lanvovex.privatebackup.b.DataType;

class SelectableItem {
    private String label;
    private int totalItems;
    private int count;

    String displayText;

    int enabledIcon;
    int disabledIcon;
    /**
     * errorIcon has no setter or getter here, so it is assigned and read as a field.
     */
    int errorIcon;

    /**
     * Cleared by SelectItemsAdapter whenever the row is drawn as non-checkable.
     */
    boolean selected;
    private DataType backupInfo;
    boolean checkable;
    private boolean errored;
    /**
     * None until set. Checking and Waiting replace the display text in the adapter, and Checking
     * also starts the icon's clipping.
     */
    private CheckStatus status = CheckStatus.None;

    public CheckStatus getStatus() {
        return (status);
    }

    public void setStatus(CheckStatus status) {
        this.status = status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public String getLabel() {
        return label;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabledIcon(int enabledIcon) {
        this.enabledIcon = enabledIcon;
    }

    public void setErrored(boolean hasError) {
        this.errored = hasError;
    }

    public boolean isCheckable() {
        return (checkable);
    }

    public DataType getBackupInfo() {
        return backupInfo;
    }

    public void setBackupInfo(DataType backupInfo) {
        this.backupInfo = backupInfo;
    }

    public void setDisabledIcon(int disabledIcon) {
        this.disabledIcon = disabledIcon;
    }

    public String getDisplayText() {
        return (displayText);
    }

    public int getEnabledIcon() {
        return (enabledIcon);
    }

    public int getDisabledIcon() {
        return (disabledIcon);
    }

    public boolean isSelected() {
        return (selected);
    }

    public boolean hasError() {
        return (errored);
    }
}
