/*
 * Converts the JSON result with ObjectResponse.fromJson and passes it to onInfoReceived, which
 * subclasses implement.
 */
package com.pelsavio.neutron.callback;

import com.pelsavio.neutron.response.ObjectResponse;

import org.json.JSONObject;

public abstract class ResultCallback implements JsonCallback {
    @Override
    public void onJson(JSONObject result) {
        onInfoReceived(ObjectResponse.fromJson(result));
    }

    public abstract void onInfoReceived(ObjectResponse info);
}
