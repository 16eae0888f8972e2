package com.pelsavio.neutron.callback;

/**
 * Receives either a numeric error code or the name and path of the file being uploaded.
 */
public interface MessageCallback {
    public void onErrorCode(int code, String message);
    public void onMessage(String fileName, String filePath);
}
