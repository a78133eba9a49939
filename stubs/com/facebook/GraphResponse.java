/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/** The answer to one GraphRequest: a JSON object or array, or an error. */
public class GraphResponse {
    private final String mRawResponse;
    private final JSONObject mJSONObject;
    private final JSONArray mJSONArray;
    private final FacebookRequestError mError;

    public GraphResponse(String rawResponse, JSONObject object, JSONArray array, FacebookRequestError error) {
        mRawResponse = rawResponse;
        mJSONObject = object;
        mJSONArray = array;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public JSONArray getJSONArray() {
        return mJSONArray;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: " + (mError != null ? mError : mRawResponse) + "}";
    }
}
