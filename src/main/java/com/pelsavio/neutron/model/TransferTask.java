/*
 * Describes a transfer from source to dest with a token and a TaskType, and turns it into JSON and
 * back. toString writes Source, Dest and TaskType, and writes Token only when tokenIncluded is
 * true. parse reads these keys back and marks the task as both resumed and parsed.
 */
package com.pelsavio.neutron.model;

import com.pelsavio.neutron.scheduler.TaskType;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelsavio.neutron.util.ApiUtils;

public class TransferTask implements Validatable {
    public boolean resume;
    private boolean parsed;
    public String source;
    public String dest;
    public String token;
    private TaskType taskType;
    private boolean tokenIncluded;

    public TransferTask(String source, String dest, String token) {
        this.resume = false;
        this.parsed = false;
        this.tokenIncluded = false;
        this.source = source;
        this.dest = dest;
        this.token = token;
    }

    /**
     * Returns null when the text is not JSON or Source, Dest or TaskType is absent. A missing
     * Token becomes an empty string through optString. An unknown TaskType name throws
     * IllegalArgumentException, which is not caught here.
     */
    public static TransferTask parse(String json) {
        TransferTask task = null;
        try {
            JSONObject jObject = new JSONObject(json);
            task = new TransferTask(jObject.getString("Source"), jObject.getString("Dest"), jObject.optString("Token"));
            task.setTaskType(TaskType.valueOf(jObject.getString("TaskType")));
            // Only this path sets resume and parsed; the constructor leaves both false.
            task.resume = true;
            task.parsed = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    public String getSource() {
        return this.source;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public String getDest() {
        return this.dest;
    }

    public String getToken() {
        return this.token;
    }

    public TaskType getTaskType() {
        return this.taskType;
    }

    @Override
    public boolean isValid() {
        // True when source, dest or token is empty.
        return ApiUtils.isEmpty(this.source) || ApiUtils.isEmpty(this.dest) || ApiUtils.isEmpty(this.token);
    }

    public boolean isParsed() {
        return this.parsed;
    }

    public boolean isTokenIncluded() {
        return this.tokenIncluded;
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Source", this.source);
            jObj.put("Dest", this.dest);
            // taskType must be set before this call, or name() throws NullPointerException, which
            // the JSONException catch does not handle.
            jObj.put("TaskType", this.taskType.name());
            if (this.tokenIncluded) {
                jObj.put("Token", this.token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

}
