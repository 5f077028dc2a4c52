/*
 * Sends profiling calls to up to two targets: a shared global profiler, when global analytics is
 * switched on, and the calling thread's active recording, when one is set. startRecording creates
 * a Recording, makes it active on the calling thread and lists it by id in a static map shared by
 * all threads. endRecording stamps the end date and clears only the thread binding, so the
 * recording stays listed until removeRecording or clearRecordings. start, stop and setAttribute
 * check both targets on every call, so a start and its stop reach the same targets only if neither
 * switch changes in between.
 */
package com.kd.ksr.profiling;

import com.kineticdata.profiling.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Profiler {
    public static final String RECORDING_ID_SESSION_ATTRIBUTE = "com.kd.ksr.profiling.RecordingId";
    
    /**
     * Starts off, so until enableGlobalAnalytics is called only per-thread recordings receive
     * data.
     */
    private static boolean GLOBAL_ANALYTICS_ENABLED = false;
    private static com.kineticdata.profiling.Profiler globalProfiler = new com.kineticdata.profiling.Profiler();
    /**
     * Wraps the same globalProfiler, so global data can be read through it; it is never put in the
     * recordings map.
     */
    private static Recording globalRecording =
        new Recording("Global", globalProfiler);
    /**
     * LinkedHashMap keeps recordings in start order; it is static, so it is shared by every
     * thread, and synchronized: copy getRecordings() (new ArrayList takes the lock), not iterate it.
     */
    private static Map<String,Recording> recordings =
        Collections.synchronizedMap(new LinkedHashMap<String,Recording>());
    /**
     * Holds the calling thread's active Recording, null until set, so isRecording is false on a
     * fresh thread.
     */
    private static final ThreadLocal activeRecording =
        new ThreadLocal();
    
    // Control Methods
    public static void clearActiveRecording() {
        // Removes the binding for the calling thread only; other threads keep their active
        // recordings.
        activeRecording.remove();
    }
    public static void clearRecordings() {
        recordings.clear();
        // Only the calling thread is unbound; another thread with an active recording keeps
        // writing to it after it has left the map.
        setActiveRecording(null);
    }
    public static Recording getRecording(String recordingId) {
        return recordings.get(recordingId);
    }
    public static Recording getActiveRecording() {
        return (Recording) activeRecording.get();
    }
    public static void removeRecording(String recordingId) {
        recordings.remove(recordingId);
    }
    
    // Profiling Methods
    public static boolean isRecording() {
        return(getActiveRecording() != null);
    }
    
    public static void setActiveRecording(Recording recording) {
        activeRecording.set(recording);
    }
    public static Recording startRecording(String id) {
        Recording recording = new Recording(id);
        setActiveRecording(recording);
        // A duplicate id replaces the earlier Recording but keeps its original position in the
        // start order.
        recordings.put(recording.getId(),recording);
        return recording;
    }
    public static void endRecording() {
        Recording recording = getActiveRecording();
        if (recording != null) {
            recording.end();
        }
        // Cleared even when nothing was active, so the thread is left with no recording either
        // way.
        setActiveRecording(null);
    }
    
    public static void disableGlobalAnalytics() {
        GLOBAL_ANALYTICS_ENABLED = false;
    }
    public static void enableGlobalAnalytics() {
        GLOBAL_ANALYTICS_ENABLED = true;
    }
    public static boolean isGlobalAnalyticsEnabled() {
        return(GLOBAL_ANALYTICS_ENABLED);
    }
    
    public static void resetGlobalProfiler() {
        // globalRecording shares this profiler, so its data is cleared as well.
        globalProfiler.clear();
    }
    
    public static void setAttribute(String name,String value) {
        if (isGlobalAnalyticsEnabled()) {
            globalProfiler.setAttribute(name,value);
        }
        if (isRecording()) {
            getActiveRecording().getProfiler().setAttribute(name,value);
        }
    }
    
    public static void start(String callName) {
        if (isGlobalAnalyticsEnabled()) {
            globalProfiler.start(callName);
        }
        if (isRecording()) {
            getActiveRecording().getProfiler().start(callName);
        }
    }
    
    public static void stop(String callName) {
        if (isGlobalAnalyticsEnabled()) {
            globalProfiler.stop(callName);
        }
        if (isRecording()) {
            getActiveRecording().getProfiler().stop(callName);
        }
    }
    
    public static Profile getGlobalProfile() {
        return globalProfiler.buildProfile();
    }
    
    public static Recording getGlobalRecording() {
        return globalRecording;
    }
    
    public static Collection<Recording> getRecordings() {
        // A live view of the map, not a copy: recordings added or removed later show up in it.
        return recordings.values();
    }
    
    public static boolean hasRecordings() {
        return !recordings.isEmpty();
    }
}
