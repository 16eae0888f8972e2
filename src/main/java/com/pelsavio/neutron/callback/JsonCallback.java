/*
 * Hands a request's JSON result to the caller.
 */
package com.pelsavio.neutron.callback;

import org.json.JSONObject;

public interface JsonCallback extends Callback {
    void onJson(JSONObject result);
}
