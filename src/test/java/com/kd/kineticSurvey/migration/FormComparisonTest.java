package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.kd.arsHelpers.SimpleEntry;

/** How FormComparison sorts imported records against a server's records into creates, updates and deletes. */
public class FormComparisonTest {

    static SimpleEntry record(String form, String requestId, String instanceId) {
        SimpleEntry entry = new SimpleEntry(form, requestId);
        // Field 179, the instance id, is the key the comparisons below are given.
        entry.setEntryFieldValue("179", instanceId);
        return entry;
    }

    private static List<String> instanceIds(List records) {
        List<String> ids = new ArrayList<String>();
        for (Object record : records) {
            ids.add(((SimpleEntry) record).getEntryFieldValue("179"));
        }
        return ids;
    }

    @Test
    public void theInstanceIdDecidesCreateUpdateOrDelete() throws Exception {
        // The request ids deliberately differ from the server's. Matching goes by instance id
        // only.
        List<SimpleEntry> imported = Arrays.asList(record("Q", "000000000000009", "NEW"), record("Q", "000000000000008", "BOTH"));
        List<SimpleEntry> onServer = Arrays.asList(record("Q", "000000000000002", "BOTH"), record("Q", "000000000000003", "GONE"));

        UpdatedRecords records = new FormComparison(imported, onServer, "179").buildUpdatedRecords();

        assertEquals(Arrays.asList("NEW"), instanceIds(records.getRecordsToCreate()));
        assertNull("a new record loses the request id it had where it was exported",
                ((SimpleEntry) records.getRecordsToCreate().get(0)).getEntryId());
        assertEquals(Arrays.asList("BOTH"), instanceIds(records.getUpdatedRecords()));
        SimpleEntry update = (SimpleEntry) records.getUpdatedRecords().get(0);
        assertEquals("an update takes the server's request id", "000000000000002", update.getEntryId());
        // Field 1 carries the server's request id as well as the entry id.
        assertEquals("000000000000002", update.getEntryFieldValue("1"));
        assertEquals(Arrays.asList("GONE"), instanceIds(records.getRecordsToDelete()));

        // With no server records, every imported record is a create and nothing is updated or
        // deleted.
        UpdatedRecords intoEmpty = new FormComparison(imported, null, "179").buildUpdatedRecords();
        assertEquals(Arrays.asList("NEW", "BOTH"), instanceIds(intoEmpty.getRecordsToCreate()));
        assertTrue(intoEmpty.getUpdatedRecords().isEmpty() && intoEmpty.getRecordsToDelete().isEmpty());
    }

    @Test
    public void aRecordWithoutInstanceIdUpdatesTheServerRecordWithAnEmptyOneAndDoesNotDeleteIt() throws Exception {
        // This entry has no field 179 at all, while the server's has "". They match as an update.
        List<SimpleEntry> imported = Arrays.asList(new SimpleEntry("Q", "000000000000009"));
        List<SimpleEntry> onServer = Arrays.asList(record("Q", "000000000000002", ""));

        UpdatedRecords records = new FormComparison(imported, onServer, "179").buildUpdatedRecords();

        assertEquals("000000000000002", ((SimpleEntry) records.getUpdatedRecords().get(0)).getEntryId());
        assertTrue(records.getRecordsToCreate().isEmpty());
        assertTrue("deleted as well as updated", records.getRecordsToDelete().isEmpty());
    }

    @Test
    public void noImportedRecordsOrRecordsOfAnotherFormAreRefused() {
        try {
            // An empty import is refused, not treated as deleting everything.
            new FormComparison(new ArrayList(), null, "179").buildUpdatedRecords();
            fail("an empty import was compared");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("New Form Records is empty."));
        }
        try {
            // Records from forms Q and P are refused, and the message names both forms.
            new FormComparison(Arrays.asList(record("Q", null, "A")), Arrays.asList(record("P", "1", "A")), "179").buildUpdatedRecords();
            fail("records of two forms were compared");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("First=Q Other=P"));
        }
    }
}
