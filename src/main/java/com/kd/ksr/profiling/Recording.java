/*
 * Holds one profiling session: an id, a start time taken at construction, an end time set by end,
 * and the profiler that collects its data. active is true until end is called, and calling end
 * again moves the end date later.
 */
package com.kd.ksr.profiling;

import java.util.Date;

public class Recording {
    private String id;
    private Date startDate;
    private Date endDate;
    private com.kineticdata.profiling.Profiler profiler;
    
    public Recording(String id) {
        this.id = id;
        this.startDate = new Date();
        this.profiler = new com.kineticdata.profiling.Profiler();
    }
    
    public Recording(String id,com.kineticdata.profiling.Profiler profiler) {
        this.id = id;
        this.startDate = new Date();
        // Uses the given profiler instead of creating one, so another holder can share it, as the
        // global recording does.
        this.profiler = profiler;
    }
    
    public boolean active() {
        return(endDate == null);
    }
    
    public String getId() {
        return this.id;
    }
    
    public Date getStartDate() {
        return this.startDate;
    }
    
    public Date getEndDate() {
        return this.endDate;
    }
    
    public com.kineticdata.profiling.Profiler getProfiler() {
        return this.profiler;
    }
    
    public void end() {
        this.endDate = new Date();
    }
}
