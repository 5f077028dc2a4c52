/*
 * Stand-in for the outside profiling framework's Profiler: times named calls and collects their
 * attributes, for the project's per-application and per-recording profilers.
 */
package com.kineticdata.profiling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Times named calls. One Profiler may be used by many threads at once: each thread has its own
 * calls in progress, and the measurements are shared.
 * <ul>
 * <li>start(name) opens a call on the calling thread, inside the calls already open there;
 * stop(name) closes the innermost open call of that name and adds its time to the profile. A
 * stop with no open call of that name is ignored.</li>
 * <li>Calls left open (their stop never ran, e.g. after an exception) are dropped: those opened
 * after a call when that call stops, and a call with everything opened after it when a call of
 * the same name starts again on the thread.</li>
 * <li>setAttribute(name, value) sets an attribute on the innermost open call of the thread. A call
 * is measured under the attributes in effect when it stops: its own and those of the calls it is
 * inside (the inner value wins); each call name and set of attributes is measured apart.</li>
 * </ul>
 * Never throws: profiling must not break the calls it measures.
 */
public class Profiler {
    private final ThreadLocal<LinkedList<OpenCall>> openCalls = new ThreadLocal<LinkedList<OpenCall>>() {
        @Override
        protected LinkedList<OpenCall> initialValue() {
            return new LinkedList<OpenCall>();
        }
    };
    // Guarded by this
    private long startCount;
    private final Map<List<Object>,Measurement> measurements = new LinkedHashMap<List<Object>,Measurement>();
    private final Map<String,Set<String>> attributes = new LinkedHashMap<String,Set<String>>();

    /**
     * Forgets every measurement and attribute. Calls open at the time are measured when they stop.
     */
    public synchronized void clear() {
        this.measurements.clear();
        this.attributes.clear();
    }

    public void setAttribute(String name, String value) {
        synchronized (this) {
            Set<String> values = this.attributes.get(name);
            if (values == null) {
                values = new LinkedHashSet<String>();
                this.attributes.put(name, values);
            }
            values.add(value);
        }
        OpenCall call = this.openCalls.get().peekLast();
        if (call != null) {
            call.attributes.put(name, value);
        }
    }

    public void start(String callName) {
        LinkedList<OpenCall> calls = this.openCalls.get();
        int open = indexOf(calls, callName);
        if (open >= 0) {
            drop(calls, open);
        }
        long sequence;
        synchronized (this) {
            sequence = this.startCount++;
        }
        calls.addLast(new OpenCall(callName, sequence, System.nanoTime()));
    }

    public void stop(String callName) {
        long stopped = System.nanoTime();
        LinkedList<OpenCall> calls = this.openCalls.get();
        int open = indexOf(calls, callName);
        if (open < 0) {
            return;
        }
        // The attributes in effect: those of the enclosing calls, then the call's own
        Map<String,String> callAttributes = new LinkedHashMap<String,String>();
        for (int i = 0; i <= open; i++) {
            callAttributes.putAll(calls.get(i).attributes);
        }
        OpenCall call = calls.get(open);
        drop(calls, open);
        if (calls.isEmpty()) {
            this.openCalls.remove();
        }
        List<Object> key = Arrays.<Object>asList(callName, callAttributes);
        synchronized (this) {
            Measurement measurement = this.measurements.get(key);
            if (measurement == null) {
                measurement = new Measurement(callName, callAttributes, call.sequence);
                this.measurements.put(key, measurement);
            }
            measurement.count++;
            measurement.totalNanos += stopped - call.started;
        }
    }

    /**
     * A snapshot of the measurements, in the order their calls first started, and of the
     * attributes.
     */
    public synchronized Profile buildProfile() {
        List<Measurement> ordered = new ArrayList<Measurement>(this.measurements.values());
        Collections.sort(ordered, new Comparator<Measurement>() {
            public int compare(Measurement a, Measurement b) {
                return a.firstSequence < b.firstSequence ? -1 : (a.firstSequence == b.firstSequence ? 0 : 1);
            }
        });
        List<Profile.Call> calls = new ArrayList<Profile.Call>();
        for (Measurement measurement : ordered) {
            calls.add(new Profile.Call(measurement.name, measurement.attributes, measurement.count,
                measurement.totalNanos));
        }
        Map<String,List<String>> attributeValues = new LinkedHashMap<String,List<String>>();
        for (Map.Entry<String,Set<String>> attribute : this.attributes.entrySet()) {
            attributeValues.put(attribute.getKey(), new ArrayList<String>(attribute.getValue()));
        }
        return new Profile(calls, attributeValues);
    }

    /**
     * The position of the innermost open call of that name, or -1.
     */
    private static int indexOf(LinkedList<OpenCall> calls, String callName) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            String name = calls.get(i).name;
            if (name == null ? callName == null : name.equals(callName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the open call at that position and every call opened after it.
     */
    private static void drop(LinkedList<OpenCall> calls, int position) {
        while (calls.size() > position) {
            calls.removeLast();
        }
    }

    private static class OpenCall {
        private final String name;
        private final long sequence;
        private final long started;
        private final Map<String,String> attributes = new LinkedHashMap<String,String>();

        OpenCall(String name, long sequence, long started) {
            this.name = name;
            this.sequence = sequence;
            this.started = started;
        }
    }

    private static class Measurement {
        private final String name;
        private final Map<String,String> attributes;
        private final long firstSequence;
        private long count;
        private long totalNanos;

        Measurement(String name, Map<String,String> attributes, long firstSequence) {
            this.name = name;
            this.attributes = attributes;
            this.firstSequence = firstSequence;
        }
    }
}
