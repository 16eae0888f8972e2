package com.pelsavio.neutron.callback;

/**
 * Receives either a numeric error code or a named message.
 */
public interface MessageCallback {
    public void onErrorCode(int code, String message);
    public void onMessage(String errorName, String message);
}
