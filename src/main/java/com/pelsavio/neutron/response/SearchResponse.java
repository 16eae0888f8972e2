/*
 * Parses a search reply into paging data, a root FileNode and a list of FileNodes. The root is
 * built from the top-level object itself and the list from the "node" array. parseNode writes into
 * the shared response to count files and folders by each node's container flag, and fromJson
 * zeroes both counts after the root parse.
 */
package com.pelsavio.neutron.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse {
    public ArrayList<FileNode> nodes;
    public int fileCount;
    public int folderCount;
    public int httpStatus;
    public int page;
    public int pages;
    public String result;
    public FileNode root;
    public int returnCode;
    public String searchUri;
    public int taskId;

    public static SearchResponse fromJson(JSONObject json) {
        SearchResponse res = new SearchResponse();
        try {
            res.httpStatus = json.optInt("HttpStatusCode");
            res.returnCode = json.getInt("ReturnCode");
            res.result = json.getString("Result");
            res.taskId = json.getInt("TaskID");
            res.page = json.optInt("page");
            res.pages = json.optInt("pages");
            res.searchUri = json.optString("searchURI");
            // The whole reply is parsed as a node, so root reads keys such as name and container
            // from the top level.
            res.root = parseNode(res, json);
            // These resets run after the root parse, so the root is counted in neither.
            res.folderCount = 0;
            res.fileCount = 0;
            // nodes is created only once the required keys are read. If ReturnCode, Result or
            // TaskID is missing, the catch returns with nodes still null.
            res.nodes = new ArrayList<>();
            JSONArray jArray = json.optJSONArray("node");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    // getJSONObject throws if an element is not an object. The catch then ends the
                    // loop, keeping the nodes already added and the counts so far.
                    JSONObject jObj = jArray.getJSONObject(i);
                    res.nodes.add(parseNode(res, jObj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Takes the response so each node can increment its counts. A node without a container key
     * counts toward neither.
     */
    private static FileNode parseNode(SearchResponse res, JSONObject jObj) {
        FileNode fn = new FileNode();
        try {
            JSONArray actionArray = jObj.optJSONArray("actions");
            if (actionArray != null) {
                fn.actions = new String[actionArray.length()];
                for (int i = 0; i < actionArray.length(); i++) {
                    // Keeps each action's id, and an action without one becomes an empty string. A
                    // non-object element throws, leaving later array slots null and this node's
                    // later fields at their defaults.
                    fn.actions[i] = actionArray.getJSONObject(i).optString("id");
                }
            }
            fn.displayModified = jObj.optString("displayModified");
            fn.displaySize = jObj.optString("displaySize");
            fn.formatsUri = jObj.optString("formatsURI");
            fn.fullName = jObj.optString("fullName");
            fn.type = jObj.optString("icon");
            fn.fileClass = jObj.optString("fClass");
            if (jObj.has("container")) {
                // container 0 counts as a file, and 1 or any other integer as a folder. A
                // non-numeric value throws and leaves the node's remaining fields unset.
                if (jObj.getInt("container") == 0) {
                    fn.container = false;
                    res.fileCount++;
                } else {
                    fn.container = true;
                    res.folderCount++;
                }
            }
            // Integer flags: nonzero means true, and an absent key means false.
            fn.partial = jObj.optInt("isPartial") != 0;
            fn.pairedFolder = jObj.optInt("isPairedFolder") != 0;
            fn.shared = jObj.optInt("isShared") != 0;
            fn.modified = jObj.optLong("modified");
            fn.name = jObj.optString("name");
            fn.parent = jObj.optString("parent");
            fn.sharingUri = jObj.optString("sharingURI");
            fn.size = jObj.optLong("size");
            fn.thumb = jObj.optString("thumb");
            fn.uri = jObj.optString("uri");
            fn.humyotreeFiles = jObj.optInt("humyotreefiles");
            fn.humyotreeFolders = jObj.optInt("humyotreefolders");
            fn.humyotreeItems = jObj.optInt("humyotreeitems");
            fn.humyotreeSize = jObj.optLong("humyotreesize");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fn;
    }
}
