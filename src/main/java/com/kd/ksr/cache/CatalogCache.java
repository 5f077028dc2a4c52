package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Catalog;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>Title: CatalogCache.java</p>
 * <p>Description: CatalogCache maintains a list of catalogs. It uses the 
 * Instance ID of the catalog as the unique identifier. If the catalog requested
 * is not on the list then it is retrieved and added to the list. If the catalog
 * requested is on the list but has changed then the updated version is
 * retrieved and added to the list. Otherwise the version already on the list is
 * returned.</p>
 */

public class CatalogCache extends Cache {  
  /** SurveyLogger to write the logging message to the Log File. */
  private static Logger logger = SurveyLogger.getLogger();
  
  /** List of catalogs, unsorted. */
  private static Map<String,Catalog> idMap = new ConcurrentHashMap<String,Catalog>();
  
  /** Constructor for CatalogCache. */
  private CatalogCache() {
    super();
  } /* End of CatalogCache. */

  /**
   * Returns the number of elements in this map. If the map contains more than 
   * Integer.MAX_VALUE elements, returns Integer.MAX_VALUE.
   * 
   * @return The number of elements in the cache.
   */
  public static int getCount() {
    return idMap.size();
  } /* End of getCount. */

  /**
   * Remove all catalogs from CatalogCache.
   */
  public static void clear() {
    if (logger.isTraceEnabled()) {
      logger.trace("CatalogCache: Clearing CatalogCache...");
    } /* Endif. */
    
    idMap.clear();
  } /* End of clear. */
  
  /**
   * Remove catalog from CatalogCache.
   * 
   * @param instanceId Instance id of the catalog to be removed.
   */
  public static void removeCatalog(String instanceId) {
    if (logger.isTraceEnabled()) {
      logger.trace("CatalogCache: Removing " + instanceId + " from CatalogCache...");
    } /* Endif. */
    
    idMap.remove(instanceId);
  } /* End of removeCatalog. */

  /**
   * getCatalogs retrieves an array of all the cached catalogs.
   * 
   * @return catalogs List of all catalogs stored in the cache. 
   */
  public static Catalog[] getCatalogs() {
    Catalog[] catalogs = new Catalog[0];
    // Passing a zero-length array lets toArray size the result to whatever the concurrent map
    // holds at that moment.
    catalogs = idMap.values().toArray(catalogs);
    
    return catalogs;
  } /* End of getCatalogs. */

  /**
   * getCatalogByInstanceId retrieves the catalog based on the Instance Id
   * or null if the catalog does not exist.
   * If the catalog has expired then a new catalog is retrieved from AR System.
   * If the catalog doesn't exist in AR System then null is returned.
   * 
   * @param instanceId Instance Id of catalog to return.
   * 
   * @return Catalog returns a catalog if the Instance Id is valid, else null.
   * 
   * @throws Exception Thrown by isExpired() and retrieveCatalogByInstanceId().
   */
  public static Catalog getCatalogByInstanceId(String instanceId) throws Exception {  
    /* Retrieve the catalog from the catalog cache if it exists. */
    Catalog result = idMap.get(instanceId);
    
    // A miss goes to AR System on every call while the catalog does not exist there, because a
    // null result is never stored in the map.
    if (result == null) {
      /* Retrieve the catalog from AR System and add it to the cache. */
      result = retrieveCatalogByInstanceId(instanceId);
      
      if (result != null) { 
        idMap.put(instanceId, result);
      } /* Endif. */
    } else if (isExpired(result)) {
      /* Retrieve the catalog from AR System and add it to the cache. */
      result = retrieveCatalogByInstanceId(instanceId);
      
      // A catalog deleted from AR System since it was cached is dropped here, so a later lookup
      // for the same id returns null too.
      if (result == null) {
        idMap.remove(instanceId);
      } else {
        idMap.put(instanceId, result);
      } /* Endif. */
    } /* Endif. */
    
    return result;
  } /* End of getCatalogByInstanceId. */
  
  /**
   * isExpired takes a catalog and returns true if the catalog has expired in 
   * the cache, i.e. it has changed, or false if it has not expired.
   * 
   * @param catalog Catalog to check for expiry.
   *  
   * @return boolean True if catalog has expired, false if it hasn't.
   * 
   * @throws Exception Thrown by new ArsPrecisionHelper().
   */
  public static boolean isExpired(Catalog catalog) throws Exception {
    /* Determine the current modified date of the catalog. */
    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    
    Profiler.start("CatalogCache.isExpired");
    // Field 1 is matched against the cached request id, and field 6 is compared as a string with
    // the modified date held in the catalog. Any difference, including an empty or null current
    // value, counts as expired.
    String currentModifiedDate = helper.getSimpleFieldValue(Catalog.FORM_NAME, 
                                                            "'1'=\"" + catalog.getRequestId() + "\"", 
                                                            "6");
    Profiler.stop("CatalogCache.isExpired");

    /* Return true if the cache has changed, else false. */
    return (!catalog.getModifiedDate().equals(currentModifiedDate));
  } /* End of isExpired. */
  
  /**
   * retrieveCatalogByInstanceId retrieves a catalog from AR System based on 
   * the Instance Id of the catalog.
   * 
   * @param instanceId Instance Id of the catalog to retrieve.
   * 
   * @return Catalog returns a catalog if the Instance Id is valid, else null.
   * 
   * @throws Exception Thrown by new ArsPrecisionHelper() or helper.getSingleSimpleEntry().
   */
  private static Catalog retrieveCatalogByInstanceId(String instanceId) throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("CatalogCache: Retrieving catalog " + instanceId + "...");
    } /* Endif. */
    
    /* Retrieve the catalog. */
    Catalog result = null;
    // A new helper is built for each retrieval from the default context, so nothing
    // connection-related is held by the cache itself.
    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    
    Profiler.start("CatalogCache.retrieveCatalogByInstanceId");
    Profiler.setAttribute("Instance Id", instanceId);
    // The instance id is escaped before it is quoted, so an id containing a double quote cannot
    // end the qualification string early.
    SimpleEntry catalogEntry = helper.getSingleSimpleEntry(Catalog.FORM_NAME, 
                                                           "'700001923' = \"" +
                                                           escapeQualificationValue(instanceId) + "\"");
    Profiler.stop("CatalogCache.retrieveCatalogByInstanceId");
    
    if (catalogEntry != null) {
      result = new Catalog(catalogEntry);
    } /* Endif. */

    return result;
  } /* End of retrieveCatalogByInstanceId. */

  /**
   * Doubles any double quotation marks so the value stays within a quoted
   * string of an AR System qualification.
   */
  private static String escapeQualificationValue(String value) {
    // A null value passes through unchanged. For example, a"b becomes a""b.
    return (value == null) ? null : value.replace("\"", "\"\"");
  } /* End of escapeQualificationValue. */
}
