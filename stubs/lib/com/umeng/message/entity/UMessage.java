// Stand-in for the Umeng push SDK's message entity UMessage (com.umeng.message.entity), which can't
// be used here. Only the members the app reads: the raw message JSON and the title and text of its
// "body" object.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

    public String title;
    public String text;

    private final JSONObject raw;

    /** raw: the whole push message, {"body":{"title":..,"text":..,..},..}; no "body" throws. */
    public UMessage(JSONObject raw) throws JSONException {
        this.raw = raw;
        JSONObject body = raw.getJSONObject("body");
        title = body.optString("title");
        text = body.optString("text");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
