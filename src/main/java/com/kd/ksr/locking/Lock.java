/*
 * Wraps one entry of the lock form and offers static operations to find, create and delete lock
 * entries. Each lookup builds a qualification from escaped values and goes through retrieveLock,
 * which reads with the default helper context and returns null when no entry is found.
 * createLockRecord writes a new Active entry stamped with the user name and the current GMT time,
 * then re-reads it by request id. Deletion writes status Delete onto the entry addressed by the
 * lock's request id through saveLockRecord. Operations bracket their work in Profiler start and
 * stop calls with matching names, and the catch blocks stop any open profile before throwing
 * LockException.
 */
package com.kd.ksr.locking;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.profiling.Profiler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every getter reads the wrapped entry by field id, so a Lock on a null entry would throw on any
 * getter; buildLock returns null instead of building one.
 */
public class Lock {
    // Static Fields
	public static final String FORM_NAME = "KS_RQT_Lock";

    /**
     * Field ids of the lock form; they serve both as field references inside qualifications and as
     * item keys on the entry.
     */
    public static final String FIELDID_REQUEST_ID = "1";
    public static final String FIELDID_LOCKED_BY = "2";
    public static final String FIELDID_MODIFIED_DATE = "6";
    public static final String FIELDID_STATUS = "7";
    public static final String FIELDID_DESCRIPTION = "8";
    public static final String FIELDID_INSTANCE_ID = "179";

    public static final String FIELDID_TYPE = "700000178";
    public static final String FIELDID_ACTION = "700000177";
    public static final String FIELDID_LOCKED_ID = "700000179";
    public static final String FIELDID_DATA = "700000180";
    public static final String FIELDID_LOCKED_AT = "700000181";

    /**
     * createLockRecord writes Active; deleteLockRecord writes Delete onto the existing entry
     * rather than making any other removal call.
     */
    public static final String STATUS_VALUE_ACTIVE = "Active";
    public static final String STATUS_VALUE_DELETE = "Delete";

    // Static Fields
    private static Logger logger = SurveyLogger.getLogger();
    
    // Constants
    private static final String E_MSG_CREATE_FAIL = "Could not create the lock record";
    private static final String E_MSG_RETRIEVE_FAIL = "Could not retrieve the lock record";
    private static final String E_MSG_DELETE_FAIL = "Could not delete the lock record";
    
    // Fields
    private SimpleEntry entry;
    
    // Constructors
    public Lock(SimpleEntry entry) {
        this.entry = entry;
    }
    
    // Accessor Methods
    public SimpleEntry getEntry() { return entry; }
    
    /**
     * The request id is the key that saveLockRecord uses to address this entry when it is deleted.
     */
    public String getRequestId() {
        return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
    }
    
    public String getModifiedDate() {
        return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
    }
    
    public String getInstanceId() {
        return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
    }
    
    public String getType() {
        return entry.getEntryFieldValue(FIELDID_TYPE);
    }
    
    public String getAction() {
        return entry.getEntryFieldValue(FIELDID_ACTION);
    }
    
    public String getLockedId() {
        return entry.getEntryFieldValue(FIELDID_LOCKED_ID);
    }
    
    /**
     * Holds the creation time, written by createLockRecord as GMT text in MM/dd/yyyy HH:mm:ss;
     * SubmissionLock parses it back with the same pattern and zone to test expiry.
     */
    public String getLockedAt() {
        return entry.getEntryFieldValue(FIELDID_LOCKED_AT);
    }

    /**
     * Holds the creating user's name; SubmissionLock compares it with equals, so matching is exact
     * and case-sensitive.
     */
    public String getLockedBy() {
        return entry.getEntryFieldValue(FIELDID_LOCKED_BY);
    }

    public String getData() {
        return entry.getEntryFieldValue(FIELDID_DATA);
    }

    // Setter methods
    public void setEntry(SimpleEntry entry) {
        this.entry = entry;
    }
    
    // Static Methods
    public static Lock retrieveLockByTypeActionLockId(String type, String action, String lockedId) throws LockException {
        // Create the qualification string
        String qualification = "'"+FIELDID_TYPE+"'=\""+escapeQualificationValue(type)+"\" AND '"+FIELDID_ACTION+"'=\""+escapeQualificationValue(action)+"\" AND '"+FIELDID_LOCKED_ID+"'=\""+escapeQualificationValue(lockedId)+"\"";
        // The qualification above requires type, action and locked id to match together, each
        // escaped so that a quote inside cannot close the quoted string; for example an action of
        // a"b is sent as a""b.
        Lock result;
        // Profile the retrieval of the locked record
        Profiler.start("Lock#retrieveLockByTypeActionLockId");
        Profiler.setAttribute("Type",type);
        Profiler.setAttribute("Action",action);
        Profiler.setAttribute("Locked ID",lockedId);
        // A null result means no entry matched; SubmissionLock treats that as not locked.
        result = retrieveLock(qualification);
        Profiler.stop("Lock#retrieveLockByTypeActionLockId");
        return result;
    }

    /**
     * Follows the same lookup path as the other retrievals, but matches on the instance id field
     * alone.
     */
    public static Lock retrieveLockByInstanceId(String instanceId) throws LockException {
        if (logger.isTraceEnabled()) { logger.trace("Lock: Retrieving lock " + instanceId + "..."); }
        // Create the query string
        String qualification = "'"+FIELDID_INSTANCE_ID+"'=\""+escapeQualificationValue(instanceId)+"\"";
        Lock result;
        // Profile the retrieval of the locked record
        Profiler.start("Lock#retrieveLockByInstanceId");
        Profiler.setAttribute("Instance Id",instanceId);
        result = retrieveLock(qualification);
        Profiler.stop("Lock#retrieveLockByInstanceId");
        return result;
    }

    /**
     * createLockRecord uses this to re-read the entry it has just saved.
     */
    public static Lock retrieveLockByRequestId(String requestId) throws LockException {
        if (logger.isTraceEnabled()) { logger.trace("Lock: Retrieving lock " + requestId + "..."); }
        // Create the query string
        String qualification = "'"+FIELDID_REQUEST_ID+"'=\""+escapeQualificationValue(requestId)+"\"";
        Lock result;
        // Profile the retrieval of the locked record
        Profiler.start("Lock#retrieveLockByRequestId");
        Profiler.setAttribute("Request Id",requestId);
        result = retrieveLock(qualification);
        Profiler.stop("Lock#retrieveLockByRequestId");
        return result;
    }

    public static Lock createLockRecord(UserContext user, String type, String action, String lockedId) throws LockException {
        Profiler.start("Lock#createLockRecord");
        // Lock times are written in GMT with this pattern so that SubmissionLock's expiry check,
        // which parses with the same pattern and zone, reads them back the same way whatever the
        // server's zone.
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String id = null;
        Lock lock;

        try {
            // The write uses the caller's context, whereas every retrieval uses the default helper
            // context.
            ArsHelper helper = new ArsHelper(user.getArContext(),FORM_NAME);

            SimpleEntry lockEntry = new SimpleEntry();
            lockEntry.setSchemaName(FORM_NAME);
            lockEntry.setEntryItems(new Hashtable());

            lockEntry.setEntryFieldValue(FIELDID_TYPE,type);
            lockEntry.setEntryFieldValue(FIELDID_ACTION,action);
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_ID,lockedId);
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_BY,user.getUserName());
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_AT,formatter.format(new Date()));
            lockEntry.setEntryFieldValue(FIELDID_STATUS,STATUS_VALUE_ACTIVE);
            lockEntry.setEntryFieldValue(FIELDID_DESCRIPTION,"Kinetic Request Lock");

            // The code treats the returned id as the request id of the new entry and uses it next
            // to re-read that entry.
            id = helper.doSetSimpleEntry(lockEntry,true);
        } catch(Exception e) {
            // Any helper failure is logged with its cause and replaced by a LockException that
            // carries only the generic create message.
            logger.error("Failed to create the lock record for submission: " + lockedId,e);
            Profiler.stop("Lock#createLockRecord");
            throw new LockException(E_MSG_CREATE_FAIL);
        }

        // Re-reading returns the entry as stored rather than the local lockEntry, so the Lock
        // carries its request id.
        lock = retrieveLockByRequestId(id);
        
        if (logger.isTraceEnabled()) { logger.trace("Created Lock record " + id); }
        Profiler.stop("Lock#createLockRecord");
        return lock;
    }

    public static void deleteLockRecord(UserContext user, Lock lock) throws LockException {
        deleteLockRecord(user.getArContext(),lock);
    }
    
    /**
     * A fresh item table holding only the Delete status is written onto the entry with this lock's
     * request id.
     */
    public static void deleteLockRecord(HelperContext context, Lock lock) throws LockException {
        Profiler.start("Lock#deleteLockRecord");
        if (logger.isTraceEnabled()) { logger.trace("Lock: Deleting lock record " + lock.getRequestId()); }
        SimpleEntry entry = new SimpleEntry();
        entry.setEntryItems(new Hashtable());
        entry.setEntryFieldValue(FIELDID_STATUS, STATUS_VALUE_DELETE);
        String id = null;
        try {
            id = saveLockRecord(context,lock,entry.getEntryItems());
        } catch (Exception e) {
            logger.error("Lock#deleteLockRecord failed to delete the lock record: ",e);
            // saveLockRecord starts its own profile and stops it only on success, so it is stopped
            // here before this method's own profile.
            Profiler.stop("Lock#saveLockRecord");
            Profiler.stop("Lock#deleteLockRecord");
            throw new LockException(E_MSG_DELETE_FAIL);
        }
        if (logger.isTraceEnabled()) { logger.trace("Lock: Deleted lock record " + id); }
        Profiler.stop("Lock#deleteLockRecord");
    }
    
    /**
     * Same escaping as in the data source: quotes are doubled, and null passes through unchanged.
     */
    private static String escapeQualificationValue(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Maps a missing entry to a null Lock so that callers can test for null.
     */
    private static Lock buildLock(SimpleEntry entry) {
        Lock lock = null;
        if(null != entry) {
            lock = new Lock(entry);
        }
        return lock;
    }

    private static Lock retrieveLock(String qualification) throws LockException {
        Profiler.start("Lock#retrieveLock");
        SimpleEntry entry = null;

        try {
            // Reads always use the default helper context rather than any context a caller holds.
            ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
            entry = helper.getSingleSimpleEntry(FORM_NAME, qualification);
        } catch(Exception e) {
            logger.error("Lock#retrieveLock failed to retrieve the lock record for qualification: "+qualification,e);
            Profiler.stop("Lock#retrieveLock");
            throw new LockException(E_MSG_RETRIEVE_FAIL);
        }
        
        Lock lock = buildLock(entry);
        Profiler.stop("Lock#retrieveLock");
        return lock;
    }

    /**
     * Writes the given item table onto the entry addressed by the lock's request id; any helper
     * exception propagates to deleteLockRecord, which converts it.
     */
    private static String saveLockRecord(HelperContext context, Lock lock, Hashtable entryItems) throws Exception {
        Profiler.start("Lock#saveLockRecord");
        
        ArsHelper helper = new ArsHelper(context,FORM_NAME);

        SimpleEntry entry = new SimpleEntry();
        entry.setSchemaName(FORM_NAME);
        entry.setEntryId(lock.getRequestId());
        entry.setEntryItems(entryItems);
        
        String id = helper.doSetSimpleEntry(entry,true);
        
        Profiler.stop("Lock#saveLockRecord");
        return id;
    }
}
