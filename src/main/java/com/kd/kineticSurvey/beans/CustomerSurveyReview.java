package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;

import java.util.Locale;

/**
 * Survey bean for the review page. Page ids and the actions-init name are made unique per page so
 * several pages can sit on one HTML page.
 */
public class CustomerSurveyReview extends CustomerSurvey {
  private String javascriptEvents;
  private String sanitizedPageId;
  private boolean loadAllPages=false;

  /**
   * Construct a new CustomerSurveyReview object.
   * 
   * @param clientLocale	the locale of the user's desired language
   * @param surveyTemplate the survey template entry
   * @param handler	the RemedyHandler to be used to load and edit
   *                            survey data
   * @param customerSurveyBase	the customer survey base entry
   * @throws Exception	if the survey could not be constructed
   */
  public CustomerSurveyReview(Locale clientLocale,
		  					  SimpleEntry surveyTemplate,
		  					  RemedyHandler handler,
		  					  SimpleEntry customerSurveyBase)
	throws Exception
  {
	super(clientLocale, surveyTemplate, handler, customerSurveyBase);
    // Events start empty rather than null, but the getter still guards against a later null from
    // the setter.
    this.javascriptEvents = "";
  }

  /** 
   * Construct an empty CustomerSurveyReview object.
   */
  public CustomerSurveyReview()
    throws Exception
  {
    // All four arguments are null, so this only works if the superclass constructor accepts a null
    // locale, template, handler and base.
    this(null, null, null, null);
  }

  /**
   * Set the string of javascript events to be included on the HTML page.
   * 
   * @param javascriptEvents The string of javascript events to be included
   * on the HTML page.
   */
  public void setJavascriptEvents(String javascriptEvents) {
    this.javascriptEvents = javascriptEvents;
  }

  /**
   * @return Returns the string of javascript events associated with the
   * page.
   */
  public String getJavascriptEvents() {
    if(javascriptEvents == null) {
      return "";
    }
    return this.javascriptEvents;
  }

  /**
   * @return Returns the sanitized page ID. This is primarily used for
   * review.
   */
  public String getSanitizedPageId() {
    // Built lazily on first use, so the page instance id must already be set by then. Later
    // changes to the id are not picked up.
    if(sanitizedPageId == null) {
      setSanitizedPageId();
    }
    return this.sanitizedPageId;
  }
  
  /**
   * Set the sanitized version of the page ID. This is primarily used for
   * review. This method must be called after the page instance ID is
   * available.
   */
  public void setSanitizedPageId() {
    // Removes & - $ _ # [ ] so the id can be used as part of a script identifier. For example
    // "p_1-#2" becomes "p12". A null page instance id throws here.
    this.sanitizedPageId = getPageInstanceID().replaceAll(
        "[&\\-\\$\\_#\\[\\]]", "");
  }

  /**
   * @return Returns the whether to load all survey pages
   */
  public boolean getLoadAllPages() {
    return this.loadAllPages;
  }
  
  /**
   * @param load boolean to load all survey pages.
   */
  public void setLoadAllPages(boolean load) {
    this.loadAllPages = load;
  }

  /**
   * Set the style info for the page.
   * 
   * @param styleInfo The style info.
   */
  @Override
  public void setStyleInfo(String styleInfo) {
	// Prefixes every "ks_actionsInit" in the style info with the sanitized id, for example
	// "p12_ks_actionsInit". A null styleInfo throws before the superclass sees it.
	super.setStyleInfo(styleInfo.replace("ks_actionsInit", getSanitizedPageId() + "_ks_actionsInit"));
  }
}
