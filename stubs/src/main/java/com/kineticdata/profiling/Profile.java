/*
 * Stand-in for the outside profiling framework's Profile: what a Profiler has measured, as a
 * report page shows it.
 */
package com.kineticdata.profiling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot, taken by Profiler.buildProfile, of the calls measured and the attributes set.
 * Each Call is one call name with one set of attributes in effect (see Profiler), with how often it
 * ran and how long it took, in milliseconds.
 */
public class Profile {
    private List<Call> calls;
    private Map<String,List<String>> attributes;

    Profile(List<Call> calls, Map<String,List<String>> attributes) {
        this.calls = Collections.unmodifiableList(new ArrayList<Call>(calls));
        Map<String,List<String>> copy = new LinkedHashMap<String,List<String>>();
        for (Map.Entry<String,List<String>> attribute : attributes.entrySet()) {
            copy.put(attribute.getKey(), Collections.unmodifiableList(new ArrayList<String>(attribute.getValue())));
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    /**
     * The calls, in the order they were first started.
     */
    public List<Call> getCalls() {
        return this.calls;
    }

    /**
     * Every attribute set, by name, with its values in the order first set.
     */
    public Map<String,List<String>> getAttributes() {
        return this.attributes;
    }

    /**
     * The measurements of one call name under one set of attributes.
     */
    public static class Call {
        private String name;
        private Map<String,String> attributes;
        private long count;
        private long totalNanos;

        Call(String name, Map<String,String> attributes, long count, long totalNanos) {
            this.name = name;
            this.attributes = Collections.unmodifiableMap(new LinkedHashMap<String,String>(attributes));
            this.count = count;
            this.totalNanos = totalNanos;
        }

        public String getName() {
            return this.name;
        }

        /**
         * The attributes in effect when the call ran: its own, and those of the calls it ran in.
         */
        public Map<String,String> getAttributes() {
            return this.attributes;
        }

        /**
         * How many times the call ran (started and stopped).
         */
        public long getCount() {
            return this.count;
        }

        /**
         * The time of all its runs together, in milliseconds.
         */
        public double getTotalTime() {
            return this.totalNanos / 1000000d;
        }

        /**
         * The time of one run on average, in milliseconds.
         */
        public double getAverageTime() {
            return this.count == 0 ? 0 : getTotalTime() / this.count;
        }
    }
}
