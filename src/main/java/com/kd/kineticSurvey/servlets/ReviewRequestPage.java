package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.CustomerSurveyReview;
import com.kd.kineticSurvey.beans.SurveyPage;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.QuestionDefaultHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Shows a submitted survey page read-only. The page comes from the pageInstanceID parameter, and
 * the request is forwarded to a JSP taken from the reviewPage parameter, the template's "Review
 * Tab JSP" attribute, or the default tab, in that order.
 */
public class ReviewRequestPage extends KineticSurvlet 
{
	private final String paramReviewPage = "reviewPage";
	private final String attReviewTabJSP = "Review Tab JSP";
	private final String defaultReviewPageTab = "/resources/partials/reviewPageTab";
	
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
		CustomerSession customerSession = null;
		Map parameterMap = null;
        try
        {
    		if ( logger.isDebugEnabled() )
    			logger.debug("Request received to Review a submiited Request from Browser: " + request.getHeader("User-Agent"));
    		
    		// We will validate current session:
    		HttpSession httpSession = Session.validateSession(request);
    		
    		// We will check to make sure we have enough parameters to run the servlet:
    		parameterMap = request.getParameterMap();			
    	
    		// Only the first value of a repeated pageInstanceID is used. A missing or empty value
    		// throws, and the outer catch sends it to the error page.
    		String pageInstanceID = parameterMap.containsKey("pageInstanceID") ? ((String[]) parameterMap.get("pageInstanceID"))[0] : ""; 				
   			// Validate to see if we have everything we need to run the servlet:
   			if ( pageInstanceID.length() == 0 )
   			{
   				if ( logger.isDebugEnabled() )
   				{
   					logger.debug("No pageInstanceID was provided");
   				}
   				throw new Exception("No pageInstanceID was provided");
   			}
   			// First we will create a customer session to hold all the information.
			CustomerSurvey customerSurvey = null;
			
			RemedyHandler remedyHandler = new RemedyHandler();
			remedyHandler.initialize(parameterMap);
			customerSession = attachCustomerSession(request, remedyHandler);
    		// We will check to see if there is already a userContext, if not we will take the one of the customer session
    		UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
    		if ( userContext != null )
    		{
    			// A context with no AR context counts as not authenticated, so a template that
    			// requires authentication will authenticate it again below.
    			if ( userContext.getArContext() == null )
    				userContext.setAuthenticated(false);
    			customerSession.setUserContext(userContext);
    			if ( logger.isDebugEnabled() )
    				logger.debug("Existing User Session retrieved, user is [" + userContext.getUserName() + "].");
    		}
			// Step 2:  Validate we have a valid Survey session, or create a new one  
			customerSurvey = customerSession.initializeSurvey(parameterMap);
    		// Read only after initializeSurvey, so a user context that call sets up is the one
    		// used from here on.
    		if ( userContext == null )
    			userContext = customerSession.getUserContext();
			// Step 3:  Validate that this survey is set for the license this survey requires
    		try
    		{
				// On a false result nothing is written here. The response is left as
				// validateLicenses set it.
				if ( !LicenseValidation.getInstance().validateLicenses(remedyHandler,request,response, customerSurvey.getApplicationName()) )
				{
					if ( logger.isDebugEnabled() )
						logger.debug("License for [" + customerSurvey.getApplicationName() + "] is not valid.");
         			return;
				}
    		}
    		catch(Throwable ie)
    		{
    			// License failures have their own error path with no customer session, separate
    			// from the outer catch.
    			logger.error("Failure trying to validate license: ", ie);
    			sendToErrorPage(ie, request, response, "", null);
    			return;
    		}
			// Step 4: At this step we will determine if this template requires authentication and if so we will
			//		   attempt to authenticate the user
			if ( customerSurvey.isAuthenticationRequired() )
			{
				if ( logger.isDebugEnabled() )
					logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: requires authentication.");				
				// A user already marked in redirect is not authenticated again here.
				if ( userContext != null && !userContext.isAuthenticated() && !userContext.isInRedirect() )
				{
					if ( logger.isDebugEnabled() )
						logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: authenticating user.");
					// The user is not authenticated, lets see if they can be authenticated with
					// the information attached to the incomming request:
					Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
					boolean authorized = authenticator.authorizeSession();
					// Returns without forwarding, so the response stays as the authenticator left
					// it.
					if ( !authorized )
					{
						return;
					}
					// Now we get the authenticated context to inject into the remedyhandler:
					authenticator.validate(customerSurvey.getSurveyTemplateName());
					// The handler gets a copy of the authenticated AR context, so the content
					// queries below run with it.
					customerSession.getRemedyHandler().getHelperContext().setContext(customerSession.getUserContext().getArContext().getContextCopy());
					if ( logger.isDebugEnabled() )
						logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: user [" + userContext.getUserName() + "] is authenticated.");
				}
			}			
			// Determine which review page to show:
			String reviewPage = request.getParameter(paramReviewPage);
			// A requested page that fails isPublicPage is dropped silently and the template or
			// default page is used instead.
			if ( reviewPage != null && !isPublicPage(reviewPage) )
				reviewPage = null;
			Template template = null;
			
			if ( reviewPage == null || reviewPage.length() == 0 )
			{
				// Grab the review page from the template attribute:
				template = TemplateCache.getTemplateByName(customerSurvey.getCategory(), customerSurvey.getSurveyTemplateName());
				reviewPage = template.getAttributeValueByType(attReviewTabJSP);
				if ( reviewPage == null || reviewPage.length() == 0 )
					reviewPage = defaultReviewPageTab;
			}
			// Everything from ".jsp" on is cut and ".jsp" is appended again when forwarding. For
			// example, "custom/review.jsp?x=1" becomes "custom/review" and forwards to
			// "/custom/review.jsp".
			int idx = reviewPage.indexOf(".jsp");
			if ( idx != -1 )
				reviewPage = reviewPage.substring(0,idx);
						
			CustomerSurveyReview page = loadPage(request, customerSurvey, pageInstanceID);
			
			request.setAttribute("ReviewPage",page);
				
			// The redirect flag is cleared and the context stored back before forwarding, so the
			// next request sees the updated state.
			userContext.setInRedirect(false);
			httpSession.setAttribute("UserContext", userContext);
			
			gotoPage("/" + reviewPage +".jsp", request, response);				    	 			
    	}
    	catch ( Throwable e )
    	{
			logger.error("Process ReviewRequestPage Failed: ", e);
			sendToErrorPage(e, request, response, customerSession, parameterMap);
    	}				    	        
    }
    /**
     * Accepts a page only if, once normalized, it stays under the web root and outside WEB-INF and
     * META-INF. ';' and '%' are refused outright because this check reads the literal text. For
     * example, "a\..\..\x" becomes "/a/../../x", then "/../x", and is refused.
     */
    private boolean isPublicPage(String page)
    {
    	if ( page.indexOf(';') != -1 || page.indexOf('%') != -1 )
    		return false;
    	String path = ("/" + page).replace('\\', '/').replaceAll("/{2,}", "/");
    	try
    	{
    		path = new URI(null, null, path, null).normalize().getPath();
    	}
    	catch (URISyntaxException e)
    	{
    		return false;
    	}
    	// normalize keeps leading ".." segments, so a path of "/.." or starting with "/../" points
    	// above the root.
    	if ( path == null || !path.startsWith("/") || path.equals("/..") || path.startsWith("/../") )
    		return false;
    	// English casing makes "web-inf" match as well, whatever the server's default locale.
    	String upper = path.toUpperCase(Locale.ENGLISH);
    	return !upper.startsWith("/WEB-INF") && !upper.startsWith("/META-INF");
    }

    /**
     * Returns the review built from the last matching content entry, or null when none matches. In
     * that case the JSP receives a null ReviewPage.
     */
    private CustomerSurveyReview loadPage(HttpServletRequest request, CustomerSurvey customerSurvey, String pageInstanceID) throws Exception
    {
    	Profiler.start("ReviewRequestPage#loadPageInfo");
        // Now that we have all the info we need, lets load the page:
        // First, lets get all the pages:
        CustomerSurveyReview cs = null;
    	RemedyHandler remedyHandler = customerSurvey.getRemedyHandler();
        List surveyPagesEntries = getContentPage( remedyHandler, customerSurvey.getSurveyTemplateInstanceID(), pageInstanceID );
        Iterator pagesItr = surveyPagesEntries.iterator();
        while ( pagesItr.hasNext() )
        {
            SimpleEntry se = (SimpleEntry) pagesItr.next();
			cs = new CustomerSurveyReview(request.getLocale(), customerSurvey.getSurveyTemplate(),customerSurvey.getRemedyHandler(),customerSurvey.getCustomerSurveyBase());				
			// Set before loadSurveyInfo so the load sees this entry's page instance ID.
			cs.getCustomerSurveyBase().setEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID, se.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));			
			cs.loadSurveyInfo();
       		loadPageInfo(cs,se,true);
        }
		Profiler.stop("ReviewRequestPage#loadPageInfo");
        return cs;
    }

	/**
	 * Double quotes in the ID are doubled. For example, ab"c gives 'id'="ab""c". A null ID puts
	 * the text null into the qualification.
	 */
	public List getContentPage(RemedyHandler remedyHandler, String templateInstanceID, String pageInstanceID) throws Exception
	{
		Profiler.start("ReviewRequestPage#getContentPage");
		ArsHelper helper = new ArsHelper(remedyHandler.getHelperContext(), RemedyHandler.CONTENTS_HTML_FORM);
		String[] sortVal = new String[1];
		// Double quotes are doubled so the value cannot end the qualification string
		String qual =  "'" + RemedyHandler.CONTENTS_HTML_INSTANCE_ID + "'=\"" + (pageInstanceID == null ? null : pageInstanceID.replace("\"", "\"\"")) + "\""  ;
		List list = helper.doGetSimpleEntryList(qual);
		Profiler.stop("ReviewRequestPage#getContentPage");
		return list;
	}

    /**
     * A null entry changes nothing. When completePage is false, only the raw page fields are
     * copied and no dynamic text or answers are merged in.
     */
    public void loadPageInfo(CustomerSurveyReview cs, SimpleEntry pageEntry, boolean completePage) throws Exception
    {
		Profiler.start("ReviewRequestPage#loadPageInfo");
		// We will preserve the current value of the customerSurveyInstanceID before we load any information 
		// to this customer survey
		String saveCustomerSurveyInstanceID = cs.getCustomerSurveyInstanceID();
		if ( pageEntry != null )
		{
			cs.setQuestions(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));
			cs.setPageInstanceID(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));
			cs.setStyleInfo(pageEntry.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID));
			cs.setJavascriptEvents(pageEntry.getEntryFieldValue("700001056"));
			cs.setPageName(pageEntry.getEntryFieldValue("700001203"));
			if ( !completePage )
			{
				// This early return has to stop the profiler itself, because the stop at the end
				// is skipped.
				Profiler.stop("ReviewRequestPage#loadPageInfo");
				return;
			}				
			SurveyPage page = null;
			try
			{
				page = new SurveyPage(cs.getRemedyHandler());
			}
			catch(NoSuchMethodError pe)
			{
				page = new SurveyPage(cs.getRemedyHandler());
			}		
			page.setTemplateName(cs.getSurveyTemplateName());
			page.setSurveyInstanceID(cs.getSurveyTemplateInstanceID());
			page.setPageInstanceID(cs.getPageInstanceID());
			page.setPageHTML(cs.getQuestions());
			if ( logger.isDebugEnabled() )
				logger.debug("{" + cs.getSurveyTemplateName() + "}: populating dynamic texts");
			// Now lets reference the page in the dynamic text:
			page.populateDynamicText(cs.getClientLocale(),cs.getRemedyHandler(),cs.getCustomerSurveyBase(),cs.getCustomerSurveyInstanceID());
			// The page HTML is read back because populateDynamicText rewrites it.
			cs.setQuestions(page.getPageHTML());
			// We will place the current answer information so we can bind the answers to the 
			// html elements in the page html
			page.setLookupValueId(cs.getCustomerSurveyInstanceID());
			// We will brand the lookupValueId instance in page to the current customer survey stance ID
			// this is done because the "page" object mighhave modified the value, and we don't want the value of the page
			// to change what we have set to.
			cs.setCustomerSurveyInstanceID(page.getLookupValueId());
			// The answers are bound into the HTML that has already had its dynamic text filled in.
			String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(cs,page.getPageHTML(), true);
			cs.setQuestions(pageContent);
			// We will now restore the original customer survey instance ID:
			cs.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
		}
		Profiler.stop("ReviewRequestPage#loadPageInfo");
    }    
}
