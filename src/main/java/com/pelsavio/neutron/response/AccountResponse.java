/*
 * Maps an account JSON reply into public fields. ReturnCode, Result and TaskID are required, and
 * the other keys fall back to 0 or an empty string. A null input returns an object whose fields
 * all keep their defaults.
 */
package com.pelsavio.neutron.response;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResponse {
    public String accountUrl;
    public int httpStatus;
    public String name;
    public String renewUrl;
    public int returnCode;
    public String result;
    public long spaceQuota;
    public long spaceUsage;
    public int taskId;
    public String token;
    public String upgradeUrl;
    public String userHash;

    public static AccountResponse fromJson(JSONObject json) {
        AccountResponse res = new AccountResponse();
        if (json != null) {
            try {
                res.httpStatus = json.optInt("HttpStatusCode");
                // getInt throws when the key is missing. The catch then returns a partly filled
                // object: fields read before the failure are kept, and later ones stay at their
                // defaults.
                res.returnCode = json.getInt("ReturnCode");
                res.result = json.getString("Result");
                res.taskId = json.getInt("TaskID");
                res.token = json.optString("token");
                res.name = json.optString("name");
                res.spaceQuota = json.optLong("spaceQuota");
                res.spaceUsage = json.optLong("spaceUsage");
                res.userHash = json.optString("userHash");
                // The null default tells an absent key apart from an empty one. The value is
                // parsed again as JSON, and text that is not an object ends in the catch with all
                // three URL fields left null.
                String urls = json.optString("urls", null);
                if (urls != null) {
                    JSONObject urlValues = new JSONObject(urls);
                    res.accountUrl = urlValues.optString("accounturl");
                    res.renewUrl = urlValues.optString("renewurl");
                    res.upgradeUrl = urlValues.optString("upgradeurl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
