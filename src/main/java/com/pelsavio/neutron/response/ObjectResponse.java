/*
 * Maps a JSON reply that carries an object id and raw response text. ReturnCode, Result and TaskID
 * are required.
 */
package com.pelsavio.neutron.response;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectResponse {
    public int httpStatus;
    public String objId;
    public String rawResponse;
    public int returnCode;
    public String result;
    public int taskId;

    public static ObjectResponse fromJson(JSONObject json) {
        ObjectResponse res = new ObjectResponse();
        // If a required key is missing, parsing stops and objId and rawResponse stay null. A null
        // json throws NullPointerException.
        try {
            res.httpStatus = json.optInt("HttpStatusCode");
            res.returnCode = json.getInt("ReturnCode");
            res.result = json.getString("Result");
            res.taskId = json.getInt("TaskID");
            res.objId = json.optString("ObjID");
            res.rawResponse = json.optString("RawResponse");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
