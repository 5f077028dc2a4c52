package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * Base for list questions that can take their choices from a data source.
 */
public class DynamicListQuestion extends Question{
    // Field id of the question entry's use data source field
    public final static String FIELDID_USE_DATA_SOURCE = "710060706";
    
    
    public DynamicListQuestion(SimpleEntry entry) {
        super(entry);
    }
    
    public boolean useDataSource() {
        String data = entry.getEntryFieldValue(FIELDID_USE_DATA_SOURCE);
        // Only the exact text "Yes" counts; null or any other value gives false.
        return ("Yes".equals(data));
    }
}
