/*
 * Stand-in for the outside bridge framework's Count: the answer to a bridge count request.
 */
package com.kineticdata.bridges;

import org.json.simple.JSONObject;

public class Count {
    private long value;

    public Count(long value) {
        this.value = value;
    }

    /**
     * The count as JSON: {"count": 3}.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("count", this.value);
        return json;
    }
}
