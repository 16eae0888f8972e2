/*
 * Converts the JSON result with SearchResponse.fromJson and passes it to onStatusReceived, which
 * subclasses implement.
 */
package com.pelsavio.neutron.callback;

import com.pelsavio.neutron.response.SearchResponse;

import org.json.JSONObject;

public abstract class StatusCallback implements JsonCallback {
    @Override
    public void onJson(JSONObject result) {
        onStatusReceived(SearchResponse.fromJson(result));
    }

    public abstract void onStatusReceived(SearchResponse status);
}
