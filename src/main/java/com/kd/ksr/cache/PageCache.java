package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.PageBranchOption;
import com.kd.ksr.beans.Template;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * <p>Title: PageCache.java</p>
 * <p>Description: PageCache maintains a list of template pages. It uses the 
 * Instance ID of a Page form as the unique identifier within a template. If 
 * the template requested is not on the list then it is retrieved and added to
 * the list. If the template requested is on the list but has changed then
 * the updated version is retrieved and added to the list. Otherwise the version
 * already on the list is returned.</p>
 */
public class PageCache extends Cache {
  // Fields Retrieved From KS_SRV_ContentsElementHTML
  private static final String ELEMENTS_FORM = "KS_SRV_ContentsElementHTML";
  private static final String FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID = "700000800";
  private static final String FIELDID_ELEMENT_TYPE = "700001202";
  private static final String FIELDID_ELEMENT_ORDER_INDEX = "700001211";
  private static final String FIELDID_ELEMENT_PAGE_ID = "700002303";
  
  // Fields Retrieved From KS_SRV_PageQuestions
  private static final String PAGE_QUESTIONS_FORM = "KS_SRV_PageQuestions";
  private static final String FIELDID_QUESTION_TEMPLATE_ID = "700000850";
  private static final String FIELDID_QUESTION_PAGE_ID = "700002303";

  // Kinetic Survey - Default Confirmation Page and Default Template Instance Ids
  private static final String KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE = "KS005056C00008xvw3QwtrI[Fw3wMA"; 
  private static final String KINETIC_SURVEY_DEFAULT_TEMPLATE = "KS005056C00008JPw3QwFjw8Fw3QMA"; 

  // Kinetic Request - Default Confirmation Page and Default Template Instance Ids
  private static final String KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE = "KS000C29497A1AWmO#RQ1e#mDQJw8A"; 
  private static final String KINETIC_REQUEST_DEFAULT_TEMPLATE = "KS000C29497A1ARmO#RQNaGmDQJg8A"; 

  /** SurveyLogger to write the logging message to the Log File. */
  private static Logger logger = SurveyLogger.getLogger();
  
  /** Cache of templates, unsorted. */
  private static Map<String,Map<String, Page>> templateMap = 
    new ConcurrentHashMap<String,Map<String,Page>>();
  
/** Constructor for PageCache. */
  private PageCache() {
    super();
  } /* End of PageCache. */

  /**
   * Returns the total number of pages across all cached templates.
   * 
   * @return int Number of pages.
   */
  public static int getCount() {
    int count = 0;
    // The count is summed over a live view, so pages added or removed during the loop may or may
    // not be counted.
    for (Map pageMap : templateMap.values()) {
      count = count + pageMap.size();
    } /* Endfor. */

    return count;
  } /* End of getCount. */
  
  /**
   * Remove all templates from PageCache.
   */
  public static void clear() {
    if (logger.isTraceEnabled()) {
      logger.trace("PageCache: Clearing PageCache...");
    } /* Endif. */
    
    templateMap.clear();
  } /* End of clear. */

  /**
   * getPages retrieves a set of all cached pages.
   * 
   * @return Page array List of all pages stored in the cache. 
   */
  public static Page[] getPages() {    
    List<Page> pageList = new ArrayList<Page>();
    for (String templateId : templateMap.keySet()) {
      Map<String, Page> pageMap = templateMap.get(templateId);
      for (String pageId : pageMap.keySet()) {
        pageList.add(pageMap.get(pageId));
      } /* Endfor. */
    } /* Endfor. */
      
    return pageList.toArray(new Page[pageList.size()]);
  } /* End of getPages. */
  
  /**
   * Remove page from PageCache.
   * 
   * @param templateId Instance id of the template containing the page.
   * @param pageId Instance id of the page to be removed.
   */
  public static void removePage(String templateId, String pageId) {
    if (logger.isTraceEnabled()) {
      // The trace message names the template id, not the page being removed.
      logger.trace("PageCache: Removing " + templateId + " from PageCache...");
    } /* Endif. */
    
    Map<String,Page> pageMap = templateMap.get(templateId);
    if (pageMap != null) {
      pageMap.remove(pageId);
    } /* Endif. */
  } /* End of removePage. */
  
  /**
   * Remove template from PageCache.
   * 
   * @param templateId Instance id of the template to be removed.
   */
  public static void removeTemplatePages(String templateId) {
    if (logger.isTraceEnabled()) {
      logger.trace("PageCache: Removing " + templateId + " from PageCache...");
    } /* Endif. */
    
    templateMap.remove(templateId);
  } /* End of removeTemplatePages. */

  public static Map<String, Page> getTemplatePageMap(String templateId) throws Exception {
    Map<String, Page> pageMap = templateMap.get(templateId);
    
    if (pageMap == null) {
      // Only a missing template triggers a load. Cached pages are returned without any expiry
      // check here.
      pageMap = loadTemplatePages(templateId);
    } /* Endif. */
    
    return pageMap;
  } /* End of getTemplatePageMap. */
  
  public static Page getNextPage(Map<String, Page> pageMap, String currentPageId) throws Exception {
    Page nextPage = null;
    Page currentPage = pageMap.get(currentPageId);
    
    if (currentPage == null) {
      // The current page must belong to the map that is passed in.
      throw new Exception("Current Page is Null");
    } /* Endif. */
    
    Collection<Page> templatePages = pageMap.values();
    // Place Pages into a new List For Easier Retrieval
    ArrayList <Page> templatePagesList = new ArrayList<Page>(templatePages);
    // Page navigation relies on the insertion order of the LinkedHashMap built in
    // loadTemplatePages. A page with no successor falls through to the application's default
    // confirmation page.
    int currentPageIndex = templatePagesList.indexOf(currentPage);
    if (templatePagesList.size() > (currentPageIndex + 1)) {
      nextPage = templatePagesList.get(currentPageIndex + 1);
    } else {
      /* Get The Confirmation Page Based On The Application */
      Template template = TemplateCache.getTemplateByInstanceId(currentPage.getTemplateInstanceId());
      
      // Any application other than exactly "Kinetic Survey" gets the Kinetic Request confirmation
      // page.
      if (template.getApplication().equals("Kinetic Survey")) {
        nextPage = getDefaultConfirmationPage(KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE);
      } else {
        nextPage = getDefaultConfirmationPage(KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE);
      } /* Endif. */
    } /* Endif. */
    
    return nextPage;
  } /* End of getNextPage. */
  
  private static HashMap<String,String> getDefaultConfirmationPagesAndTemplates() {
    // Confirmation Pages and Templates for Kinetic Survey and Kinetic Request Stored In HashMap
    HashMap<String, String> defaultPagesAndTemplates = new HashMap<String, String>();
    defaultPagesAndTemplates.put(KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE, KINETIC_SURVEY_DEFAULT_TEMPLATE);
    defaultPagesAndTemplates.put(KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE, KINETIC_REQUEST_DEFAULT_TEMPLATE);

    return defaultPagesAndTemplates;
  } /* End of getDefaultConfirmationPagesAndTemplates. */
  
  private static Page getDefaultConfirmationPage(String pageInstanceId) 
    throws Exception {
    // Confirmation Pages and Templates for Kinetic Survey and Kinetic Request Stored In HashMap
    HashMap<String, String> defaultPagesAndTemplates = getDefaultConfirmationPagesAndTemplates();
    
    Page page = null;
    
    for (String id : defaultPagesAndTemplates.keySet()) {
      if(id.equals(pageInstanceId)) {
        // A confirmation page is loaded through its own default template, so it is cached under
        // that template's id, not under the current template.
        page = getPageByInstanceId(defaultPagesAndTemplates.get(id), id);
        break;
      } /* Endif. */
    } /* Endfor. */
    
    return page;
  } /* End of getDefaultConfirmationPage. */
  
  public static Page[] getPagesByTemplateId(String templateId) throws Exception {
    Page[] results = null;
    
    Map<String, Page> pageMap = getTemplatePageMap(templateId);
    
    results = pageMap.values().toArray(new Page[pageMap.size()]);
    
    return results;
  } /* End of getPagesByTemplateId. */
  
  /**
   * getPageByInstanceId retrieves the page based on the template and page
   * Instance Ids or null if the page does not exist.
   * If the page has expired then the template pages are reloaded from AR System.
   * If the page is not cached it may be a default confirmation page; otherwise
   * the template pages are reloaded from AR System.
   * 
   * @param templateId Instance Id of the template containing the page.
   * @param pageId Instance Id of the page to return.
   * 
   * @return Page returns a page if the Instance Ids are valid, else null.
   * 
   * @throws Exception Thrown by isExpired() and loadTemplatePages().
   */
  public static Page getPageByInstanceId(String templateId, String pageId) 
    throws Exception {  
    
    Map<String, Page> pageMap = templateMap.get(templateId);
    
    if (pageMap == null) {
      pageMap = loadTemplatePages(templateId);
    } /* Endif. */
    
    /* Retrieve the page from the template page cache if it exists. */
    Page result = pageMap.get(pageId);
    
    if (result != null) {
      /* Check Whether The Page Has Expired */
      if (isExpired(result)) {
        // One changed page causes the whole template to be reloaded. If the page was deleted, the
        // result becomes null.
        pageMap = loadTemplatePages(templateId);
        
        result = pageMap.get(pageId);
      } /* Endif. */
    } else { 
      /* If The Page Doesn't Exist - At This Point The Page ID Could Be The ID of the Default Confirmation Page or Default Next Page */
      // Unless this is already its default template, which does not hold it (else the two call each other without end).
      Page defaultPage = templateId.equals(getDefaultConfirmationPagesAndTemplates().get(pageId)) ? null : getDefaultConfirmationPage(pageId);
      
      if (defaultPage != null) {
        result = defaultPage;
      } else {
        /* Retrieve the page from AR System and add it to the cache. */
        pageMap = loadTemplatePages(templateId);
        
        result = pageMap.get(pageId);
      }
    } /* Endif. */
    
    return result;
  } /* End of getPageByInstanceId. */
  
  /**
   * isExpired takes a page and returns true if the page has expired in the
   * cache, i.e. it has changed, or false if it has not expired.
   * 
   * @param page Page to check for expiry.
   *  
   * @return boolean True if page has expired, false if it hasn't.
   * 
   * @throws Exception Thrown by new ArsPrecisionHelper().
   */
  public static boolean isExpired(Page page) throws Exception {
    /* Determine the current modified date of the page. */
    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    
    Profiler.start("PageCache.isExpired");
    String currentModifiedDate = helper.getSimpleFieldValue(ELEMENTS_FORM, 
                                                            "'1'=\"" + page.getRequestId() + "\"", 
                                                            "6");
    Profiler.stop("PageCache.isExpired");

    /* Return true if the cache has changed, else false. */
    return (!page.getModifiedDate().equals(currentModifiedDate));
  } /* End of isExpired. */
  
  private static Map<String, Page> loadTemplatePages(String templateId) throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("PageCache: Retrieving template pages for template " + templateId + "...");
    } /* Endif. */
      
    /* Remove The Template If It Exists */
    templateMap.remove(templateId);
    
    /* Retrieve the template pages. */
    Map<String, Page> pageIdToPageMap = new LinkedHashMap<String, Page>();

    Profiler.start("PageCache.loadTemplatePages");
    Profiler.setAttribute("Instance Id", templateId);
    
    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    
    /* Retrieve Page and Dynamic Text Elements Within Template. */
    Profiler.start("PageCache.loadTemplatePages - Retrieve Pages And Dynamic Text");
    // Pages and DynamicText elements are fetched together, sorted by order index. That sort order
    // sets the page sequence kept in the LinkedHashMap and used by getNextPage.
    SimpleEntry[] elementEntries = helper.getSimpleEntryList(ELEMENTS_FORM, 
                                                             "'" + FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID + "' = \"" + 
                                                             escapeQualificationValue(templateId) + 
                                                             "\"" +
                                                             "AND ('" +
                                                             FIELDID_ELEMENT_TYPE +
                                                             "' = \"" +
                                                             "Page" +
                                                             "\" " +
                                                             "OR '" +
                                                             FIELDID_ELEMENT_TYPE +
                                                             "' =\"" +
                                                             "DynamicText" +
                                                             "\")",
                                                             null,
                                                             new String[] {FIELDID_ELEMENT_ORDER_INDEX});
    Profiler.stop("PageCache.loadTemplatePages - Retrieve Pages And Dynamic Text");

    /* Retrieve Page Questions Entries For Specified Template */
    Profiler.start("PageCache.buildPage - Retrieve Page Questions");
    SimpleEntry[] questionEntries = helper.getSimpleEntryList(PAGE_QUESTIONS_FORM,
                                                              "'" + FIELDID_QUESTION_TEMPLATE_ID + "'=\"" +
                                                              escapeQualificationValue(templateId) + "\"");
    Profiler.stop("PageCache.buildPage - Retrieve Page Questions");
    
    /* Retrieve All Page Branch Entries For Specified Template */
    Profiler.start("PageCache.buildPage - Retrieve Page Branch Options");
    // Branch options are sorted by field 700001211 so that each page's list keeps that order.
    SimpleEntry[] pageBranchEntries = helper.getSimpleEntryList(PageBranchOption.FORM_NAME,
                                                                "'700000800'=\"" +
                                                                escapeQualificationValue(templateId) + "\"",
                                                                PageBranchOption.fieldIds,
                                                                new String[] {PageBranchOption.FIELDID_ORDER_INDEX});
    Profiler.stop("PageCache.buildPage - Retrieve Page Branch Options");

    /* Separate Page and Dynamic Text Entries Into different Lists */
    List<SimpleEntry> pageEntries = new ArrayList<SimpleEntry>();
    Map<String, List<SimpleEntry>> pageDynamicTextsMap = new LinkedHashMap<String, List<SimpleEntry>>();
    for (SimpleEntry entry : elementEntries) {
      String elementType = entry.getEntryFieldValue(FIELDID_ELEMENT_TYPE);
      if ("Page".equals(elementType)) {
        pageEntries.add(entry);
      } else if ("DynamicText".equals(elementType))  {
        String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
        List<SimpleEntry> entryList = pageDynamicTextsMap.get(pageId);
        if (entryList == null) {
          entryList = new ArrayList<SimpleEntry>();
          pageDynamicTextsMap.put(pageId, entryList);
        } /* Endif. */
        entryList.add(entry);
      } else {
        // Any other element type aborts the whole load, and the template stays out of the cache
        // because it was already removed above.
        throw new RuntimeException("Unexpected Element Type: " + elementType);
      } /* Endif. */
    } /* Endfor. */
    
    /* Sort Question Entries Into Different Lists */
    Map<String, List<SimpleEntry>> pageQuestionsMap = new LinkedHashMap<String, List<SimpleEntry>>();
    for (SimpleEntry entry : questionEntries) {
      String pageId = entry.getEntryFieldValue(FIELDID_QUESTION_PAGE_ID);
      List<SimpleEntry> entryList = pageQuestionsMap.get(pageId);
      if (entryList == null) {
        entryList = new ArrayList<SimpleEntry>();
        pageQuestionsMap.put(pageId, entryList);
      } /* Endif. */
      entryList.add(entry);
    } /* Endfor. */
    
    /* Sort Page Branch Entries Into Different Lists */
    Map<String, List<PageBranchOption>> pageBranchOptionsMap = new LinkedHashMap<String, List<PageBranchOption>>();
    for (SimpleEntry entry : pageBranchEntries) {
      // Field 700002303 is the page id on branch options, the same id used for elements and
      // questions.
      String pageId = entry.getEntryFieldValue(PageBranchOption.FIELDID_PAGE_INSTANCE_ID);
      List<PageBranchOption> entryList = pageBranchOptionsMap.get(pageId);
      if (entryList == null) {
        entryList = new ArrayList<PageBranchOption>();
        pageBranchOptionsMap.put(pageId, entryList);
      } /* Endif. */
      entryList.add(new PageBranchOption(entry));
    } /* Endfor. */

    /* Instantiate a Page object using Page, Dynamic Text, Question/Option, and Page Branch Option Entries */
    for (SimpleEntry entry : pageEntries) {
      String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
      
      /* Retrieve Page Branch Options for this Page */
      PageBranchOption[] pageBranchOptions = new PageBranchOption[0];
      List<PageBranchOption> pageBranchOptionList = pageBranchOptionsMap.get(pageId);
      if (pageBranchOptionList != null) {
        pageBranchOptions = pageBranchOptionList.toArray(new PageBranchOption[pageBranchOptionList.size()]);
      } /* Endif. */

      /* Retrieve all Question/Option Entries for This Page */
      SimpleEntry[] pageQuestionEntries = new SimpleEntry[0];
      List<SimpleEntry> pageQuestionEntryList = pageQuestionsMap.get(pageId);
      // Test for Null Just In Case No Question Entries Found for this Page
      if (pageQuestionEntryList != null) {
        pageQuestionEntries = pageQuestionEntryList.toArray(new SimpleEntry[pageQuestionEntryList.size()]);
      } /* Endif. */
      
      /* Retrieve all Dynamic Text Elements for This Page */
      SimpleEntry[] pageDynamicTextElements = new SimpleEntry[0];
      List<SimpleEntry> pageElementEntryList = pageDynamicTextsMap.get(pageId);
      // Test for Null Just In Case No Dynamic Text Elements Found for this Page
      if (pageElementEntryList != null) {
        pageDynamicTextElements = pageElementEntryList.toArray(new SimpleEntry[pageElementEntryList.size()]);
      } /* Endif. */
      
      // Pages without questions, branch options or dynamic text get empty arrays, never null.
      Page page = new Page(entry, pageBranchOptions, pageQuestionEntries, pageDynamicTextElements);

      /* Add the page to the cache. */
      pageIdToPageMap.put(page.getInstanceId(), page);
    } /* Endfor. */
    
    /* Add the template pages to the cache. */
    templateMap.put(templateId, pageIdToPageMap);

    Profiler.stop("PageCache.loadTemplatePages");
    
    return pageIdToPageMap;
  } /* End of loadTemplatePages. */

  /**
   * Doubles any double quotation marks so the value stays within a quoted
   * string of an AR System qualification.
   */
  private static String escapeQualificationValue(String value) {
    return (value == null) ? null : value.replace("\"", "\"\"");
  } /* End of escapeQualificationValue. */
}
