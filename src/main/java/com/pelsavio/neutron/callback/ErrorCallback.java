/*
 * Reports a failure by numeric code, key and message.
 */
package com.pelsavio.neutron.callback;

public interface ErrorCallback {
    void onError(int errorCode, String errorKey, String errorMessage);
}
