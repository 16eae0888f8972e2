/*
 * Maps a file-info JSON reply into public fields. ReturnCode, Result and TaskID are required and
 * the other keys are optional.
 */
package com.pelsavio.neutron.response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoResponse {
    public String displaySize;
    public int httpStatus;
    public boolean partial;
    public long modified;
    public long size;
    public int returnCode;
    public String result;
    public int taskId;
    public String type;

    /**
     * There is no null check, so a null json throws NullPointerException at the first read.
     */
    public static FileInfoResponse fromJson(JSONObject json) {
        FileInfoResponse res = new FileInfoResponse();
        try {
            res.httpStatus = json.optInt("HttpStatusCode");
            res.returnCode = json.getInt("ReturnCode");
            res.result = json.getString("Result");
            res.taskId = json.getInt("TaskID");
            // isPartial is an integer flag: any nonzero value, such as 2, gives true, and an
            // absent key reads as 0 and gives false.
            res.partial = json.optInt("isPartial") != 0;
            res.modified = json.optLong("modified");
            res.size = json.optLong("size");
            res.displaySize = json.optString("displaySize");
            res.type = json.optString("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
