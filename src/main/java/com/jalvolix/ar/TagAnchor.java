package com.jalvolix.ar;

import org.json.JSONObject;

/**
 * One anchor of the guide info's "Anchors" JSON, with the values the engine gave it.
 */
public class TagAnchor {

    public final JSONObject values;

    TagAnchor(JSONObject json) {
        values = json;
    }
}
