/*
 * Polls the request task form on a background thread and, for each matching entry, creates a
 * record through KineticRecordCreator and writes the outcome back onto that entry. The constructor
 * prepares the RemedyHandler, and startService then starts a low-priority worker that runs run,
 * which sleeps once and enters doPollProcessing. Each pass of that loop stores a fresh helper
 * context in the helper field, asks checkForWork for matching entries, hands any it finds to
 * callService, then sleeps for CREATOR_SLEEP_DELAY milliseconds. stopService clears keepGoing and
 * interrupts the worker so the loop ends, and currentState records the last lifecycle step for
 * getState.
 */
package com.kd.kineticSurvey.record;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class KineticRecordPoller implements Runnable {
    Logger pollerLogger = null;

    private static String loggerID = "KRP::";
    RemedyHandler handler = null;
    HelperContext helper = null;

    /**
     * True only when construction finished without an exception; while it is false, startService
     * refuses to run and returns "ERROR".
     */
    private boolean amOK = false;
    /**
     * Set by startService and cleared by stopService; the worker tests it before every pass, so
     * clearing it ends polling after the current pass or sleep.
     */
    private boolean keepGoing = false;
    private String currentState = "UNKNOWN";
    /**
     * Holds the one thread allowed to poll; doPollProcessing compares itself against this field,
     * so a thread no longer referenced here leaves its loop.
     */
    private volatile Thread worker = null;

    private final String STATE_BUILT = "BUILT";
    private final String STATE_RUNNING = "RUNNING";
    private final String STATE_STOPPED = "STOPPED";
    private final String STATE_UNUSABLE = "UNUSABLE";
    private final String STATE_FAILED = "FAILED";

    public KineticRecordPoller() {
        //create the log4J Logger object
        pollerLogger = SurveyLogger.getPollerLogger();
        // Properties are loaded first when they are missing; if loading or RemedyHandler
        // construction throws, amOK stays false and the state becomes UNUSABLE, so startService on
        // this object can only return "ERROR".
        try {
            if (!RemedyHandler.isPropertiesLoaded()) {
                //repopulate
                SurveyUtilities.loadSurveyProperties();
            }
            //next allow constructor to do its thing
            handler = new RemedyHandler();
            amOK = true;
            currentState = STATE_BUILT;  //update state
            if (pollerLogger.isDebugEnabled()) {
                pollerLogger.debug(loggerID + " KineticRecordPoller construction successful.");
            }
        } catch (Exception e1) {
            currentState = STATE_UNUSABLE;  //update state
            pollerLogger.error(loggerID + " KineticRecordPoller construction failed, cannot function.",e1);
        }

    }

    public String startService() {
        String retVal = "SUCCESS";
        if (amOK) {
            // A delay of zero or less leaves the poller unstarted and returns "NOT RUNNABLE"; a
            // positive value is the pause between passes, in milliseconds.
            if (RemedyHandler.CREATOR_SLEEP_DELAY > 0) {
                if (!keepGoing) {
                    pollerLogger.info("KineticRecordPoller starting the poller service");
                    // A new thread is created on each start; keepGoing guards against two workers
                    // running at once from this instance, and a worker that a later start replaced
                    // ends after its current pass.
                    worker = new Thread(this);

                    worker.setPriority(Thread.MIN_PRIORITY);
                    // Set before start so the new thread finds it true when it first reaches its
                    // loop test.
                    keepGoing = true;
                    worker.start();
                    currentState = STATE_RUNNING;
                } else {
                    retVal = "ALREADY RUNNING";
                }
            } else {
                retVal = "NOT RUNNABLE";
            }
        } else {
            retVal = "ERROR";
        }
        if (pollerLogger.isDebugEnabled()) {
            if (retVal.equalsIgnoreCase("SUCCESS")) {
                pollerLogger.debug(loggerID + " startService called, state is now [" + currentState + "].");
            } else {
                pollerLogger.debug(loggerID + " startService called, returned [" + retVal + "].");
            }
        }
        return retVal;
    }

    public String stopService() {
        String retVal = "SUCCESS";
        if (keepGoing) {
            try {
                pollerLogger.info("KineticRecordPoller stopping the current poller service");
                // Cleared before the interrupt so the thread, once woken from its sleep, finds
                // keepGoing false at its loop test and returns.
                keepGoing = false;
                pollerLogger.info("KineticRecordPoller service has been stopped");
                currentState = STATE_STOPPED;
                worker.interrupt();
            } catch (SecurityException se) {
                if (pollerLogger.isDebugEnabled()) {
                    pollerLogger.debug("KineticRecordPoller service thread could not be interrupted: " + se.toString());
                }
            }
        } else {
            retVal = "ALREADY STOPPED";
        }
        if (pollerLogger.isDebugEnabled()) {
            if (retVal.equalsIgnoreCase("SUCCESS")) {
                pollerLogger.debug(loggerID + " stopService called, state is now [" + currentState + "].");
            } else {
                pollerLogger.debug(loggerID + " stopService called, returned [" + retVal + "].");
            }
        }
        return retVal;
    }

    public String getState() {
        return currentState;
    }

    /**
     * Waits ten seconds before the first poll; a stop during that wait ends the thread before
     * it polls.
     */
    public void run() {
        try {
            Thread.sleep(10000);
        } catch (Exception ignore) {
        }
        doPollProcessing();
    }

    private void doPollProcessing() {
        while (keepGoing && worker == Thread.currentThread()) {
            try {
                // The helper context is fetched again on every pass and kept in the helper field,
                // where checkForWork and callService read it.
                helper = RemedyHandler.getDefaultHelperContext();
                currentState = STATE_RUNNING;
                List workItems = checkForWork();
                if (workItems.size() > 0) {
                    if (pollerLogger.isDebugEnabled()) {
                        pollerLogger.debug("Task Manager found " + workItems.size() + " work items");
                    }
                    callService(workItems);
                } else {
                    pollerLogger.trace("Task manager found no items to process");
                }

            } catch (Exception e) {
                // A failed pass is logged and marks the state FAILED, but the loop carries on; the
                // next pass sets the state back to RUNNING.
                pollerLogger.error(loggerID + " KineticRecordPoller failed [will sleep and try again]", e);
                currentState = STATE_FAILED;
            }
            try {
                // CREATOR_SLEEP_DELAY is in milliseconds, so a value of 60000 is logged as 60
                // seconds. An interrupt from stopService lands in the catch below and is logged as
                // an error before the loop test ends the thread.
                pollerLogger.trace(loggerID + " sleeping for " + RemedyHandler.CREATOR_SLEEP_DELAY / 1000 + " seconds...");
                Thread.sleep(RemedyHandler.CREATOR_SLEEP_DELAY);
            } catch (Exception sleepException) {
                if (pollerLogger != null && loggerID != null) {
                    pollerLogger.error(loggerID + " sleep failed:", sleepException);
                }
            }
        }
        return;
    }

    /**
     * Queries the KS_RQT_Task form with a built-in qualification, unless POLLER_QUERY holds
     * non-blank text, which then replaces it. A null result or any exception yields an empty list,
     * so the caller never receives null.
     */
    private List checkForWork() {
        List workItems = new Vector();
        try {
            ArsHelper ars = new ArsHelper(helper, "KS_RQT_Task");
            String qual = "'Outbound_Type' =\"ARSystem-Form\" AND 'Communication_Status'=$NULL$ AND 'Status' = \"In Progress\"";
            if (RemedyHandler.POLLER_QUERY.trim().length() > 0) {
                qual = RemedyHandler.POLLER_QUERY;
            }
            workItems = ars.doGetSimpleEntryList(qual);
            if (workItems == null) {
                workItems = new Vector();
            }
        } catch (Exception e) {
            String excMsg = SurveyUtilities.reportError(e, false);
            pollerLogger.error(loggerID + " attempt to retrieve work failed:" + excMsg, e);
        }
        return workItems;
    }

    /**
     * Handles each entry in turn: it reads three field values, passes them with the shared helper
     * to a new KineticRecordCreator, and writes the response back. One try surrounds the whole
     * loop, so an exception on one entry skips the remaining entries until the next pass.
     */
    private void callService(List workItems) {
        try {
            ArsHelper ars = new ArsHelper(helper, "KS_RQT_Task");
            Iterator theWork = workItems.iterator();
            SimpleEntry se = null;
            String eventID = "";
            String custSurvID = "";
            String taskID = "";
            while (theWork.hasNext()) {
                se = (SimpleEntry) theWork.next();
                eventID = (String) se.getEntryFieldValueObject("700001560").getValue();
                custSurvID = (String) se.getEntryFieldValueObject("700000830").getValue();
                taskID = (String) se.getEntryFieldValueObject("179").getValue();
                KineticRecordCreator creator = new KineticRecordCreator();
                KineticRecordCreatorResponse KRCResponse = creator.createRecord(eventID, custSurvID, taskID, this.helper);
                // The update map is keyed by field ID and replaces the entry's items.
                // doSetSimpleEntry therefore writes only the status and related ID, plus the
                // message and exception fields when they are present.
                Hashtable items = new Hashtable();
                SimpleEntryItems sei = null;
                sei = new SimpleEntryItems();
                sei.setFieldID("700066570");
                sei.setValue(KRCResponse.getCommunicationStatus());
                items.put(sei.getFieldID(), sei);
                if (KRCResponse.getLastMessage() != null) {
                    String message = KRCResponse.getLastMessage();
                    // Texts longer than 255 characters are cut to their first 254; shorter texts
                    // pass unchanged. The exception text below follows the same rule.
                    if (message.length() > 255) {
                        message = message.substring(0, 254);
                    }

                    sei = new SimpleEntryItems();
                    sei.setFieldID("700066400");
                    sei.setValue(message);
                    items.put(sei.getFieldID(), sei);
                }
                if (KRCResponse.getLastException() != null) {
                    String exception = KRCResponse.getLastException();
                    if (exception.length() > 255) {
                        exception = exception.substring(0, 254);
                    }
                    sei = new SimpleEntryItems();
                    sei.setFieldID("700066401");
                    sei.setValue(exception);
                    items.put(sei.getFieldID(), sei);
                }
                sei = new SimpleEntryItems();
                sei.setFieldID("700066560");
                sei.setValue(KRCResponse.getRelatedId());
                items.put(sei.getFieldID(), sei);
                se.setEntryItems(items);
                ars.doSetSimpleEntry(se, true);
            }
        } catch (Exception e) {
            String excMsg = SurveyUtilities.reportError(e, false);
            pollerLogger.error(loggerID + " attempt to update Remedy failed:" + excMsg, e);
        }
    }
}
