package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>Title: DatasetCache.java</p> <p>Description: DatasetCache maintains datasets.
 * It uses the Label of the dataset item as the unique identifier within a 
 * dataset. Each request retrieves the dataset items modified since the last
 * update and adds or replaces them in the cache.</p>
 */
public class DatasetCache extends Cache {  
  /** SurveyLogger to write the logging message to the Log File. */
  private static Logger logger = SurveyLogger.getLogger();
  
  // Modified Date Field Of Dataset Items
  private static final String FIELDID_MODIFIED_DATE = "6";
  
  /** Synchronize at the field level and must be Final (Read Only). */
  private static final Object lock = new Object();
  
  /** Time of the last cache update. */
  private static long lastModifiedAt = 0;
  
  /** Last Changed Timestamp. */
  private static String lastModified = "0";
  
  /** Datasets. */
  private static Map<String, Map<String, DatasetItem>> datasetMap = 
    new ConcurrentHashMap<String, Map<String, DatasetItem>>(); 
  
  /** Constructor for DatasetCache. */
  private DatasetCache() {  
    super();
  } /* End of DatasetCache. */
  
  /**
   * Returns the number of elements in this map.  If the map contains more 
   * than Integer.MAX_VALUE elements, returns Integer.MAX_VALUE.  
   * 
   * @return int Number of datasets.
   */
  public static int getCount() {
    return datasetMap.size();
  } /* End of getCount. */

  /**
   * Remove all datasets from DatasetCache.
   */
  public static synchronized void clear() {
    // Resetting to "0" makes the next update reload every dataset item.
    lastModified = "0";
    lastModifiedAt = System.currentTimeMillis();
    datasetMap.clear();
  } /* End of clear. */

  /**
   * Returns Last Updated DateTime as a long value.
   * 
   * @return long Last Updated DateTime as a long value.
   */
  public static long getLastModifiedAt() {
    return lastModifiedAt;
  } /* End of getLastModifiedAt. */

  /**
   * Returns List Of All Datasets.
   * 
   * @return Map Dataset Label to Dataset Item Map.
   */
  public static Map<String, Map<String, DatasetItem>> getDatasets() {
    // The live map is returned, not a copy, so callers see later updates and can change the cache.
    return datasetMap;
  } /* End of getDatasets. */

  /**
   * Returns List Of Dataset Items For Specified Dataset.
   * 
   * @return Map Dataset Item Label to Dataset Item.
   */
  public static synchronized Map<String, DatasetItem> getDatasetItemMap(String dataset) throws Exception {
    // Every lookup queries AR System for changes first. A dataset with no items at all (a
    // template without one) gives an empty map.
    updateDatasetItems();
    
    // A copy, so that a later update does not change the map while the caller reads it.
    Map<String, DatasetItem> result = datasetMap.containsKey(dataset) ? new LinkedHashMap<String, DatasetItem>(datasetMap.get(dataset)) : new LinkedHashMap<String, DatasetItem>();
    
    return result;
  } /* End of getDatasetItemMap. */
  
  private static void updateDatasetItems() throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("DatasetCache: Retrieving dataset items modified after " + lastModified + "...");
    } /* Endif. */
    
    /* Retrieve the dataset items. */
    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    
    Profiler.start("DatasetCache.retrieveNewDatasetItems");
    // The qualification is a greater-than-or-equal on field 6 using the stored timestamp, for
    // example '6' >= 0 after a clear, so that items saved later with the last seen timestamp are
    // fetched too (the items of that timestamp are fetched again and replace themselves).
    String qualification = "'" + FIELDID_MODIFIED_DATE + 
                           "' >= " + 
                           lastModified;
    SimpleEntry[] datasetEntries = helper.getSimpleEntryList(DatasetItem.FORM_NAME, 
                                                             qualification,
                                                             DatasetItem.FIELDS,
                                                             new String[] {FIELDID_MODIFIED_DATE});
    Profiler.stop("DatasetCache.retrieveNewDatasetItems");
    
    if (datasetEntries.length > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("DatasetCache: Retrieved " + 
                     datasetEntries.length +
                     " items from " +
                     DatasetItem.FORM_NAME +
                     " using: " +
                     qualification);
      } /* Endif. */
    
      // getDatasetItemMap and clear are synchronized, so one update runs at a time from its query
      // on, a clear cannot come between its query and its puts, and readers get copies.
      synchronized (lock) {
        /* Retrieve Last Modified Timestamp From The Last Entry */
        SimpleEntry lastEntry = datasetEntries[datasetEntries.length - 1];
        // Entries are sorted ascending by field 6, so the last entry carries the newest modified
        // date. That date is read back by entry id and becomes the lower bound for the next query.
        lastModified = helper.getFieldValue(DatasetItem.FORM_NAME,
                                            "'1'=\"" + lastEntry.getEntryId() + "\"",
                                            FIELDID_MODIFIED_DATE);
        lastModifiedAt = System.currentTimeMillis();
        
        /* Add/Update The Datasets In The Dataset Cache */
        for (int i = 0; i < datasetEntries.length; i++) {
          DatasetItem item = new DatasetItem(datasetEntries[i]);
          Map<String, DatasetItem> itemsMap = datasetMap.get(item.getDataset());
          if (itemsMap == null) {
            itemsMap = new LinkedHashMap<String, DatasetItem>();
            datasetMap.put(item.getDataset(), itemsMap);
          } /* Endif. */
            
          // A later item with the same label replaces the earlier one, but keeps that label's
          // original insertion position in the LinkedHashMap.
          itemsMap.put(item.getLabel(), item);
        } /* Endfor. */
      } /* End of synchronized lock. */
    } else if (logger.isTraceEnabled()) {
      logger.debug("DatasetCache: Retrieved " + 
                   datasetEntries.length +
                   " items from " +
                   DatasetItem.FORM_NAME +
                   " using: " +
                   qualification);
    } /* Endif. */
  } /* End of updateDatasetItems. */
}
