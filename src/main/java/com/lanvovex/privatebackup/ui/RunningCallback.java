/*
 * Callback contract for a toggle with a boolean flag, plus refresh and dismiss notifications.
 */
package com.lanvovex.privatebackup.ui;

interface RunningCallback {
    void onToggle(boolean flag);
    void onRefresh();
    void onDismiss();
}
