/*
 * Static entry points for apps: bind or unbind NeutronService with an explicit intent, switch
 * logging on or off, and forward the all-SSL switch to the shared session.
 */
package com.pelsavio.neutron;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.pelsavio.neutron.util.Log2;

public class NeutronControl {

    public static void allowAllSsl() {
        NeutronSession.getInstance().allowAllSsl();
    }

    /**
     * The mode is passed as the bindService flags, and the boolean from bindService is returned
     * unchanged.
     */
    public static boolean bind(Context context, ServiceConnection conn, int mode) {
        return context.bindService(new Intent(context, NeutronService.class), conn, mode);
    }

    public static void unbind(Context context, ServiceConnection conn) {
        context.unbindService(conn);
    }

    public static void setLogEnabled(boolean enabled) {
        Log2.setEnabled(enabled);
    }

}
