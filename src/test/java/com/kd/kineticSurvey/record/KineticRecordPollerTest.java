package com.kd.kineticSurvey.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.testing.ArServerTestSupport;

/**
 * The record poller: a waiting "ARSystem-Form" task gets the entry its form event asks for, with
 * the event's field mappings filled from the task's submission, and the response on the task.
 */
public class KineticRecordPollerTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    @Test
    public void waitingTaskGetsItsEntryAndTheResponse() throws Exception {
        ar.sql("INSERT INTO KS_SRV_CustomerSurvey_base (C179, C700000800, C700001000, C700001806) VALUES ('S1', 'T1', 'Intake', 'Alice')");
        ar.sql("INSERT INTO KS_SRV_SurveyQuestion (C179, C700000850, C700002303, C700000002, C700001123) VALUES ('Q1', 'T1', 'P1', 'Text', 1)");
        ar.sql("INSERT INTO KS_SRV_SurveyAnswer (C179, C700001890, C700001850, C700002832) VALUES ('A1', 'Q1', 'S1', 'Finance')");
        ar.sql("INSERT INTO KS_SRV_FormEventInstance (C179, C700000800, C700000040) VALUES ('E1', 'T1', 'KS_SRV_DataSet')");
        String mapping = "INSERT INTO KS_SRV_FieldMap (C700000800, C700008060, C700000872, C700000873, C700073250) VALUES ('T1', 'E1', ?, ?, ?)";
        // The Q1 token takes the answer of submission S1, so this gives "Staff of Finance".
        // C700073250 orders the mappings.
        ar.sql(mapping, "700000829", "Staff of <FLD>Dept;Q1;ANSWER</FLD>", 1);
        // BASE tokens read the submission's own fields, which gives "Alice (Intake)".
        ar.sql(mapping, "700000810", "<FLD>Name;700001806;BASE</FLD> (<FLD>Template;700001000;BASE</FLD>)", 2);
        ar.sql("INSERT INTO KS_RQT_Task (C179, C7, C700066500, C700001560, C700000830) VALUES ('TASK1', 1, 'ARSystem-Form', 'E1', 'S1')");
        // The delay is static and shared between tests, so each test sets it again.
        RemedyHandler.CREATOR_SLEEP_DELAY = 1000;

        KineticRecordPoller poller = KineticRecordPollerAdmin.getRecordPoller();
        assertEquals("SUCCESS", poller.startService());
        SimpleEntry task;
        try {
            ArsHelper tasks = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_RQT_Task");
            // The test polls for up to 30 s until the task's status field is filled. After the
            // loop, task holds the last read.
            long until = System.currentTimeMillis() + 30000;
            do {
                Thread.sleep(500);
                task = tasks.doGetSimpleEntryList("'179'=\"TASK1\"").get(0);
            } while (task.getEntryFieldValue("700066570").length() == 0 && System.currentTimeMillis() < until);
        } finally {
            // Stopping in finally keeps a failed wait from leaving a worker running into the next
            // test.
            poller.stopService();
        }

        List<SimpleEntry> created = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_SRV_DataSet").doGetSimpleEntryList("'1'!=$NULL$");
        assertEquals(1, created.size());
        assertEquals("Staff of Finance", created.get(0).getEntryFieldValue("700000829"));
        assertEquals("Alice (Intake)", created.get(0).getEntryFieldValue("700000810"));
        assertEquals("Success", task.getEntryFieldValue("700066570"));
        // The task records the request ID (field 1) of the entry it created.
        assertEquals(created.get(0).getEntryFieldValue("1"), task.getEntryFieldValue("700066560"));
        assertEquals("", task.getEntryFieldValue("700066401"));
    }

    /** The poller's thread in its pass, held at the poller log (whose lock the caller holds), or null. */
    private static Thread workerHeldInItsPass() {
        // This returns the first BLOCKED thread that has doPollProcessing anywhere on its stack.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey().getState() == Thread.State.BLOCKED && frame.getMethodName().equals("doPollProcessing")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    @Test
    public void aStopAndStartDuringAPassLeaveOneWorker() throws Exception {
        RemedyHandler.CREATOR_SLEEP_DELAY = 1000;
        Logger log = SurveyLogger.getPollerLogger();
        Level level = log.getLevel();
        // At TRACE the pass writes a trace line. log4j's appender call synchronizes on the logger,
        // so holding its monitor stops the worker there.
        log.setLevel(Level.TRACE);
        KineticRecordPoller poller = KineticRecordPollerAdmin.getRecordPoller();
        Thread first = null;
        try {
            // the first worker's pass waits at its trace line until this block ends
            synchronized (log) {
                assertEquals("SUCCESS", poller.startService());
                for (long until = System.currentTimeMillis() + 30000; first == null && System.currentTimeMillis() < until;) {
                    Thread.sleep(200);
                    first = workerHeldInItsPass();
                }
                assertNotNull("the worker began its pass", first);
                // The stop and start happen while the first worker is still held mid-pass.
                assertEquals("SUCCESS", poller.stopService());
                assertEquals("SUCCESS", poller.startService());
            }
            // The timeout keeps a surviving worker from hanging the test. Only its state after
            // release is checked.
            first.join(5000);

            assertFalse("the first worker polls on beside the new one", first.isAlive());
        } finally {
            poller.stopService();
            // The level is restored because the logger is shared with the other tests.
            log.setLevel(level);
        }
    }

    @Test
    public void stopBeforeTheFirstPollLeavesWaitingTasksAlone() throws Exception {
        ar.sql("INSERT INTO KS_RQT_Task (C179, C7, C700066500, C700001560, C700000830) VALUES ('TASK1', 1, 'ARSystem-Form', 'E1', 'S1')");
        RemedyHandler.CREATOR_SLEEP_DELAY = 1000;

        KineticRecordPoller poller = KineticRecordPollerAdmin.getRecordPoller();
        assertEquals("SUCCESS", poller.startService());
        assertEquals("SUCCESS", poller.stopService());
        // The wait gives any worker that outlived the stop time to poll. The task's status must
        // still be empty.
        Thread.sleep(13000);

        assertEquals("STOPPED", poller.getState());
        assertEquals("", new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_RQT_Task")
                .doGetSimpleEntryList("'179'=\"TASK1\"").get(0).getEntryFieldValue("700066570"));
    }
}
