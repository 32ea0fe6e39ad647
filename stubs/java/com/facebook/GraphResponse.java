/*
 * Stand-in for the Facebook SDK's GraphResponse, which can't be had here: the answer GraphRequest
 * hands to its callback. Its JSON object is null for a path the stand-in doesn't answer.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
