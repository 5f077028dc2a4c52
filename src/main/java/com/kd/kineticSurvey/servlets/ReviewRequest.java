/*
 * Serves a review of an already submitted survey: it validates the HTTP session, attaches the
 * customer session and survey beans, checks licenses, authenticates when the template requires it,
 * then builds the list of answered pages and forwards to a review JSP. The JSP name, excluded
 * pages and preloading each come from a request parameter first, then a template attribute, then a
 * default. loadPages drives the page work: getAllContentPagesWithAnswers finds each answered page
 * through getPageEntry, and loadPageInfo fills one review bean per page. The beans reach the JSP
 * as the "RequestPages" request attribute.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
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
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class for Servlet: ReviewRequest
 *
 */
public class ReviewRequest extends KineticSurvlet {
	/**
	 * Each "param" constant is a request parameter that, when present and non-empty, overrides the
	 * template attribute named by the matching "att" constant below.
	 */
	private final String paramReviewPage = "reviewPage";
	private final String paramExcludeNames = "excludeByName";
	private final String paramExclude = "exclude";
	private final String paramLoadAllPages = "loadAllPages";
	private final String attReviewJSP = "Review JSP";
	private final String attReviewExcludeNames = "Review Exclude Pages";
	private final String attReviewPreloadPages = "Review Preload Pages";
	private final String attReviewExcludeNumbers = "Review Exclude Page Numbers";
	/**
	 * Used when neither the request nor the template names a review JSP, giving the forward target
	 * "/reviewRequest.jsp".
	 */
	private final String defaultReviewPage = "reviewRequest";

	/**
	 * Handles the requests sent to the servlet.
	 * 
	 * @param request
	 *            the HttpServletRequest object that contains the request the
	 *            client made of the servlet
	 * 
	 * @param response
	 *            the HttpServletResponse object that contains the response the
	 *            servlet sends to the client
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		Profiler.start("Review Request");
		CustomerSession customerSession = null;
		Map parameterMap = null;

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Request received to Review a submiited Request from Browser: "
						+ request.getHeader("User-Agent"));
			}

			// Validate the http-session.
			HttpSession httpSession = Session.validateSession(request);

			// Get the parameterMap.
			parameterMap = request.getParameterMap();
			CustomerSurvey customerSurvey = null;
			RemedyHandler remedyHandler = new RemedyHandler();
			remedyHandler.initialize(parameterMap);

			// Retrieve or Create the Customer Session bean.
			customerSession = attachCustomerSession(request, remedyHandler);

			// Retrieve a previously created UserContext instance, if any.
			UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
			// A stored context without an AR context is marked unauthenticated so the
			// authentication block below runs again for it.
			if (userContext != null) {
				if (userContext.getArContext() == null) {
					// clear out old session context
					userContext.setAuthenticated(false);
				}
				// Set the retrieved userContext instance.
				customerSession.setUserContext(userContext);
				if (logger.isDebugEnabled()) {
					logger.debug("Existing User Session retrieved, user is [" + userContext.getUserName() + "].");
				}
			}

			// Attach the customer survey bean.
			customerSurvey = customerSession.initializeSurvey(parameterMap);
			Profiler.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
			Profiler.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());

			// Authenticate the user if required.
			if (userContext == null) {
				// With no context stored in the HTTP session, fall back to the one the customer
				// session holds, so later steps work on a single context.
				userContext = customerSession.getUserContext();
			}

			try {
				// A false result ends the request here without rendering the review page.
				if(!LicenseValidation.getInstance().validateLicenses(remedyHandler, request, response, customerSurvey.getApplicationName())) {
					if (logger.isDebugEnabled()) {
						logger.debug("License for [" + customerSurvey.getApplicationName() + "] is not valid.");
					}
					return;
				}
			} catch (Throwable ie) {
				logger.error("Failure trying to validate license: ", ie);
				sendToErrorPage(ie, request, response, "", null);
				return;
					
			}
			
			if (customerSurvey.isAuthenticationRequired()) {
				if (logger.isDebugEnabled()) {
					logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: requires authentication.");
				}
				// If a userContext instance has been in the current session,
				// this means user has already been authenticated, otherwise
				// authenticate the user.
				if (userContext != null && !userContext.isAuthenticated() && !userContext.isInRedirect()) {
					if (logger.isDebugEnabled()) {
						logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: authenticating user.");
					}
					Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
					boolean authorized = authenticator.authorizeSession();
					// When authorization does not complete, the request ends here without
					// rendering the review page.
					if (!authorized) {
						return;
					}

					authenticator.validate(customerSurvey.getSurveyTemplateName());

					// Update context in remedy handler
					customerSession.getRemedyHandler().getHelperContext().setContext(
							customerSession.getUserContext().getArContext().getContextCopy());
					if (logger.isDebugEnabled()) {
						logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: user ["
								+ userContext.getUserName() + "] is authenticated.");
					}
				}
			}

			// A supplied page path that fails isPublicPagePath is dropped, so the JSP name then
			// comes from the template or the default.
			String reviewPage = request.getParameter(paramReviewPage);
			if (reviewPage != null && !isPublicPagePath(reviewPage)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring review page parameter [" + reviewPage + "].");
				}
				reviewPage = null;
			}
			// The template is fetched lazily, at most once, and only when some setting is missing
			// from the request.
			Template template = null;
			if (reviewPage == null || reviewPage.length() == 0) {
				template = TemplateCache.getTemplateByName(customerSurvey.getCategory(), customerSurvey.getSurveyTemplateName());
				reviewPage = template.getAttributeValueByType(attReviewJSP);
				if (reviewPage == null || reviewPage.length() == 0) {
					reviewPage = defaultReviewPage;
				}
			}
			
			String excludePagebyName = request.getParameter(paramExcludeNames);
			if (excludePagebyName == null || excludePagebyName.length() == 0) {
				if (template == null) {
					template = TemplateCache.getTemplateByName(customerSurvey.getCategory(), customerSurvey.getSurveyTemplateName());
				}
				excludePagebyName = template.getAttributeValueByType(attReviewExcludeNames);
				if (excludePagebyName == null || excludePagebyName.length() == 0) {
					excludePagebyName = "";
				}
			}
			
			String excludePageNumbers = request.getParameter(paramExclude);
			if (excludePageNumbers == null || excludePageNumbers.length() == 0) {
				if (template == null) {
					template = TemplateCache.getTemplateByName(customerSurvey.getCategory(), customerSurvey.getSurveyTemplateName());
				}
				excludePageNumbers = template.getAttributeValueByType(attReviewExcludeNumbers);
				if (excludePageNumbers == null || excludePageNumbers.length() == 0) {
					excludePageNumbers = "";
				}
			}

			String loadAllPages = request.getParameter(paramLoadAllPages);
			if (loadAllPages == null || loadAllPages.length() == 0) {
				if (template == null) {
					template = TemplateCache.getTemplateByName(customerSurvey.getCategory(), customerSurvey.getSurveyTemplateName());
				}
				loadAllPages = template.getAttributeValueByType(attReviewPreloadPages);
				if (loadAllPages == null || loadAllPages.length() == 0) {
					loadAllPages = "false";
				}
			}
			// Empty settings become "", which splits into a single empty element that loadPages
			// skips.
			String [] excludes = excludePageNumbers.split(",");
			String [] excludesByName = excludePagebyName.split(",");
			
			// The name is cut at the first ".jsp", since ".jsp" is appended again on forwarding;
			// "custom/review.jsp" becomes "custom/review" and is forwarded as
			// "/custom/review.jsp".
			int idx = reviewPage.indexOf(".jsp");
			if (idx != -1) {
				reviewPage = reviewPage.substring(0, idx);
			}
			
			List pagesList = loadPages(request, customerSurvey, excludes, excludesByName, loadAllPages);
			request.setAttribute("RequestPages", pagesList);
			// Clears the redirect flag and stores the context back in the HTTP session so the next
			// request sees its authenticated state.
			userContext.setInRedirect(false);
			httpSession.setAttribute("UserContext", userContext);
			Profiler.start("Review Request - Render JSP");
			Profiler.setAttribute("JSP Page", reviewPage);
			gotoPage("/" + reviewPage + ".jsp", request, response);
			Profiler.stop("Review Request - Render JSP");
		} catch (Throwable e) {
			// Handle exceptional situations.
			logger.error("Process Request Failed: ", e);
			// Any failure in the steps above, including license and authentication errors not
			// caught earlier, ends on the error page with the session and parameters for context.
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		}
		Profiler.stop("Review Request");
	}

	/**
	 * Returns false for a path with a ".." segment, any '%' character, or a first real segment of
	 * WEB-INF or META-INF in any case; everything else is accepted.
	 */
	private boolean isPublicPagePath(String page) {
		boolean first = true;
		// Backslashes are treated as slashes, so "WEB-INF\\x" is split like "WEB-INF/x".
		for (String segment : page.replace('\\', '/').split("/")) {
			int semi = segment.indexOf(';');
			if (semi != -1) {
				// Anything from ';' on is dropped, so "review;jsessionid=1" is checked as
				// "review".
				segment = segment.substring(0, semi);
			}
			segment = segment.trim();
			// Empty and "." segments are skipped without clearing first, so "./WEB-INF/x" is still
			// rejected.
			if (segment.length() == 0 || ".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment) || segment.indexOf('%') != -1) {
				return false;
			}
			// Only the first real segment is checked here, so "pages/WEB-INF" is accepted.
			if (first && ("WEB-INF".equalsIgnoreCase(segment) || "META-INF".equalsIgnoreCase(segment))) {
				return false;
			}
			first = false;
		}
		return true;
	}

	/**
	 * Builds one review bean per answered page in answer order, skipping pages by 1-based position
	 * and, after the first kept page, by page name.
	 */
	private List loadPages(HttpServletRequest request, CustomerSurvey customerSurvey, String[] excludes, String[] excludesByName,
			String loadAllPages) throws Exception {
		Profiler.start("ReviewRequest#loadPages");
		List pagesList = new Vector();
		RemedyHandler remedyHandler = customerSurvey.getRemedyHandler();
		List surveyPagesEntries = getAllContentPagesWithAnswers(remedyHandler,
				customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID());
		// Any value other than "true" in any case, including the default "false", leaves the pages
		// after the first kept one only partly loaded.
		boolean loadAll = "true".equalsIgnoreCase(loadAllPages);
		// Marks the first page that survives the number excludes, not the first answered page.
		boolean firstPage = true;
		int pageCtr = 1;

		for (Iterator pagesItr = surveyPagesEntries.iterator(); pagesItr.hasNext();) {
			SimpleEntry se = (SimpleEntry) pagesItr.next();
			boolean excludePage = false;
			// Entries are parsed with Integer.valueOf as given; a value that is not a number
			// throws, which ends the request on the error page.
			for (int i = 0; i < excludes.length; i ++) {
				if (excludes[i] != null && excludes[i].length() > 0) {
					if (Integer.valueOf(excludes[i]).intValue() == pageCtr) {
						excludePage = true;
						break;
					}
				}
			}
			// The counter advances for every answered page, excluded or not, so numbers refer to
			// positions in the full list: with "2,3" and pages A, B, C, D, only A and D are kept.
			++pageCtr;
			if (excludePage) {
				continue;
			}
			CustomerSurveyReview cs = null;
			String pageInstanceID = se.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID);
			Profiler.start("ReviewRequest#loadPage");
			Profiler.setAttribute("Page Id", pageInstanceID);
			cs = new CustomerSurveyReview(request.getLocale(), customerSurvey.getSurveyTemplate(), customerSurvey
					.getRemedyHandler(), customerSurvey.getCustomerSurveyBase());
			// Points the bean's base entry at this page before loadSurveyInfo, so the survey info
			// loads for this page.
			cs.getCustomerSurveyBase().setEntryFieldValue(
					RemedyHandler.PAGEINSTANCEID_FIELDID,
					se.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));
			cs.loadSurveyInfo();
			cs.setLoadAllPages(loadAll);
			// Name excludes need the page name, which loadPageInfo sets, so they are checked only
			// after loading and never on the first kept page.
			if (!firstPage) {
				loadPageInfo(cs, se, loadAll);
				excludePage = false;
				for (int i = 0; i < excludesByName.length; i ++) {
					if (excludesByName[i] != null && excludesByName[i].length() > 0) {
						if (excludesByName[i].equals(cs.getPageName())) {
							excludePage = true;
							break;
						}
					}
				}
				if (excludePage) {
					Profiler.stop("ReviewRequest#loadPage");
					continue;
				}
			} else {
				// The first kept page is always loaded completely, with dynamic text and answers,
				// whatever loadAll says.
				loadPageInfo(cs, se, true);
				firstPage = false;
			}
			Profiler.stop("ReviewRequest#loadPage");
			pagesList.add(cs);
		}
		Profiler.stop("ReviewRequest#loadPages");
		return pagesList;
	}

	/**
	 * Returns one content page entry per distinct page that has an answer, ordered by first
	 * appearance; answers on P1, P2, P1, P3 give P1, P2, P3 from three lookups.
	 */
	public List<SimpleEntry> getAllContentPagesWithAnswers(RemedyHandler remedyHandler, String templateInstanceID,
			String customerSurveyId) throws Exception {
		Profiler.start("ReviewRequest#getAllContentPagesWithAnswers");
		// A LinkedHashMap keeps first-seen order and ensures each page is looked up only once.
		Map<String, SimpleEntry> answeredPagesMap = new LinkedHashMap<String, SimpleEntry>();
		List<Answer> answers = AnswerCache.getAnswers(templateInstanceID, customerSurveyId);
		for (Answer answer : answers) {
			String pageId = answer.getPageInstanceId();
			if (!answeredPagesMap.containsKey(pageId)) {
				answeredPagesMap.put(pageId, getPageEntry(remedyHandler, templateInstanceID, pageId));
			}
		}
		List<SimpleEntry> answeredPages = new ArrayList<SimpleEntry>();
		answeredPages.addAll(answeredPagesMap.values());
		Profiler.stop("ReviewRequest#getAllContentPagesWithAnswers");
		return answeredPages;
	}

	/**
	 * Finds the single content page record matching the template ID, page ID, element type "Page"
	 * and page type "Contents".
	 */
	public SimpleEntry getPageEntry(RemedyHandler remedyHandler, String templateId, String pageId) throws Exception {
		Profiler.start("ReviewRequest#getPageEntry");
		String FORM_NAME = RemedyHandler.CONTENTS_HTML_FORM;
		String TEMPLATE_ID = "700000800";
		String ELEMENT_ID = "179";
		String ELEMENT_TYPE = "700001202";
		String PAGE_TYPE = "700002307";

		String qualification = "'" + TEMPLATE_ID + "'=\"" + templateId + "\" AND " + "'" + ELEMENT_ID + "'=\"" + pageId
				+ "\" AND " + "'" + ELEMENT_TYPE + "'=\"Page\" AND " + "'" + PAGE_TYPE + "'=\"Contents\"";

		List<SimpleEntry> pageList = null;
		try {
			ArsPrecisionHelper pageHelper = new ArsPrecisionHelper(remedyHandler.getHelperContext());
			SimpleEntry[] entries = pageHelper.getSimpleEntryList(FORM_NAME, qualification);
			pageList = Arrays.asList(entries);
			logger.debug("APH: qual [" + qualification + "] on form [" + FORM_NAME + "] resulted in " + pageList.size()
					+ " entries.");
		} catch (Exception e) {
			// Any exception from the precision helper makes the lookup retry with the plain helper
			// on the same form and qualification.
			ArsHelper pageHelper = new ArsHelper(remedyHandler.getHelperContext(), FORM_NAME);
			pageList = pageHelper.doGetSimpleEntryList(qualification);
			if (pageList == null) {
				pageList = new ArrayList<SimpleEntry>();
			}
			logger.debug("AH: qual [" + qualification + "] on form [" + FORM_NAME + "] resulted in " + pageList.size()
					+ " entries.");
		}
		// Exactly one match is required; none or several throw a RuntimeException naming the page
		// and template.
		if (pageList != null && !pageList.isEmpty()) {
			if (pageList.size() == 1) {
				Profiler.stop("ReviewRequest#getPageEntry");
				return pageList.get(0);
			} else {
				throw new RuntimeException("Multiple records returned when attempting to retrieve the page " + pageId
						+ " from the template " + templateId + ".");
			}
		}
		throw new RuntimeException("Unable to retrieve the page " + pageId + " from the template " + templateId + ".");
	}

	/**
	 * Fills the bean from the page entry; with completePage false it stops after the raw HTML,
	 * instance ID, style, events and name, leaving out dynamic text and answers.
	 */
	public void loadPageInfo(CustomerSurveyReview cs, SimpleEntry pageEntry, boolean completePage) throws Exception {
		Profiler.start("ReviewRequest#loadPageInfo");
		// The survey instance ID is swapped while answers are inserted and must be put back
		// afterwards, so it is saved first.
		String saveCustomerSurveyInstanceID = cs.getCustomerSurveyInstanceID();
		// A null entry leaves the bean unchanged.
		if (pageEntry != null) {
			cs.setQuestions(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));
			cs.setPageInstanceID(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));
			cs.setStyleInfo(pageEntry.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID));
			cs.setJavascriptEvents(pageEntry.getEntryFieldValue("700001056"));
			cs.setPageName(pageEntry.getEntryFieldValue("700001203"));
			if (completePage == false) {
				Profiler.stop("ReviewRequest#loadPageInfo");
				return;
			}

			SurveyPage page = null;

			try {
				page = new SurveyPage(cs.getRemedyHandler());
			} catch (NoSuchMethodError pe) {
				page = new SurveyPage(cs.getRemedyHandler());
			}
			// populate the dynamic Text
			page.setTemplateName(cs.getSurveyTemplateName());
			page.setSurveyInstanceID(cs.getSurveyTemplateInstanceID());
			page.setPageInstanceID(cs.getPageInstanceID());
			page.setPageHTML(cs.getQuestions());
			if (logger.isDebugEnabled()) {
				logger.debug("{" + cs.getSurveyTemplateName() + "}: populating dynamic texts");
			}
			// Dynamic text is filled in before the answers, and the result is written back to the
			// bean so the later steps work on the substituted HTML.
			page.populateDynamicText(cs.getClientLocale(), cs.getRemedyHandler(), cs.getCustomerSurveyBase(), cs
					.getCustomerSurveyInstanceID());
			cs.setQuestions(page.getPageHTML());
			page.setLookupValueId(cs.getCustomerSurveyInstanceID());

			// Use the lookup value id as held by the page while inserting the answers.
			cs.setCustomerSurveyInstanceID(page.getLookupValueId());
			String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(cs, page.getPageHTML(), true);
			cs.setQuestions(pageContent);
			// Restores the saved ID so the bean keeps its own survey instance ID after the answers
			// are in.
			cs.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
		}
		Profiler.stop("ReviewRequest#loadPageInfo");
	}
}
