/*
 * Stand-in for the outside bridge framework's RecordList: the answer to a bridge search request.
 */
package com.kineticdata.bridges;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The records found by a search, in the adapter's order, with the attribute names each record
 * carries.
 */
public class RecordList implements Iterable<Record> {
    private List<String> attributes;
    private List<Record> records;

    /**
     * @param attributes the attribute names of the records, in order
     * @param records the records found (copied)
     */
    public RecordList(String[] attributes, List<Record> records) {
        this.attributes = new ArrayList<String>(Arrays.asList(attributes));
        this.records = new ArrayList<Record>(records);
    }

    public boolean isEmpty() {
        return this.records.isEmpty();
    }

    public Iterator<Record> iterator() {
        return Collections.unmodifiableList(this.records).iterator();
    }

    /**
     * The list as JSON: {"attributes": ["name", ...], "records": [{"name": "value", ...}, ...]}.
     */
    public JSONObject toJsonObject() {
        JSONArray names = new JSONArray();
        names.addAll(this.attributes);
        JSONArray records = new JSONArray();
        for (Record record : this.records) {
            records.add(record.toJsonAttributes());
        }
        JSONObject json = new JSONObject();
        json.put("attributes", names);
        json.put("records", records);
        return json;
    }
}
