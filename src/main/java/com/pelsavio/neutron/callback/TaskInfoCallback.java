/*
 * Converts the JSON result with AccountResponse.fromJson and passes it to onTaskReceived, which
 * subclasses implement.
 */
package com.pelsavio.neutron.callback;

import com.pelsavio.neutron.response.AccountResponse;

import org.json.JSONObject;

public abstract class TaskInfoCallback implements JsonCallback {
    @Override
    public void onJson(JSONObject result) {
        onTaskReceived(AccountResponse.fromJson(result));
    }

    public abstract void onTaskReceived(AccountResponse task);
}
