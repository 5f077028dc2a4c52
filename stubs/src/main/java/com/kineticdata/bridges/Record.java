/*
 * Stand-in for the outside bridge framework's Record: the answer to a bridge retrieve request, and
 * each record of a search.
 */
package com.kineticdata.bridges;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * One record's attribute values, keyed by the attribute names as the caller gave them. A record
 * made from null is the answer of a retrieve that found nothing: it does not exist and has no
 * values.
 */
public class Record {
    private Map<String,String> attributes;

    /**
     * @param attributes attribute name to value (copied), or null when no record was found
     */
    public Record(Map<String,String> attributes) {
        this.attributes = attributes == null ? null : new LinkedHashMap<String,String>(attributes);
    }

    public boolean exists() {
        return this.attributes != null;
    }

    /**
     * The attribute's value; null when the record does not exist, has no such attribute, or the
     * value is empty on the record.
     */
    public String get(String attribute) {
        return this.attributes == null ? null : this.attributes.get(attribute);
    }

    /**
     * The record as JSON: {"attributes": {"name": "value", ...}}, or {"attributes": null} when the
     * record does not exist.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("attributes", this.attributes == null ? null : toJsonAttributes());
        return json;
    }

    /**
     * The attribute values as a JSON object {"name": "value", ...}.
     */
    JSONObject toJsonAttributes() {
        JSONObject json = new JSONObject();
        json.putAll(this.attributes);
        return json;
    }
}
