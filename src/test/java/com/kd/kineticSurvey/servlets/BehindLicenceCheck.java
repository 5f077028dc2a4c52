package com.kd.kineticSurvey.servlets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;

/**
 * Test only: what DisplayPage, ReviewRequest and ReviewRequestPage do right behind their licence
 * check, which no key can pass here. The same calls as the servlet before and after
 * {@code LicenseValidation.validateLicenses} (for templates that need no authentication and are
 * not lockable), the same request and session attributes, and the same view, so that the real JSP
 * renders. The review servlets' own (private) page loading is called on an instance of them.
 * A test maps it at {@code /behind/*}: {@code /behind/DisplayPage}, {@code /behind/ReviewRequest},
 * {@code /behind/ReviewRequestPage}.
 */
public class BehindLicenceCheck extends KineticSurvlet {

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession httpSession = Session.validateSession(request);
            Map parameterMap = request.getParameterMap();
            RemedyHandler remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);
            CustomerSession customerSession = attachCustomerSession(request, remedyHandler);
            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
            if (userContext != null) {
                customerSession.setUserContext(userContext);
            }
            CustomerSurvey survey = customerSession.initializeSurvey(parameterMap);
            if (userContext == null) {
                userContext = customerSession.getUserContext();
            }
            // Here the servlet checks the licence.
            String servlet = request.getPathInfo().substring(1);
            if ("DisplayPage".equals(servlet)) {
                customerSession.validateCurrentSurvey(httpSession.getAttribute(survey.getSurveyTemplateInstanceID()) == null);
                survey.loadPageInfo();
                String displayPage = determineDisplayPage(survey);
                request.setAttribute("customerSurvey", survey);
                httpSession.setAttribute(survey.getSurveyTemplateInstanceID(), Boolean.valueOf(survey.isAuthenticationRequired()));
                userContext.setInRedirect(false);
                httpSession.setAttribute("UserContext", userContext);
                gotoPage(displayPage, request, response);
            } else if ("ReviewRequest".equals(servlet)) {
                ReviewRequest review = new ReviewRequest();
                Template template = TemplateCache.getTemplateByName(survey.getCategory(), survey.getSurveyTemplateName());
                String reviewPage = setting(request, "reviewPage", template, "Review JSP", constant(review, "defaultReviewPage"));
                String excludeByName = setting(request, "excludeByName", template, "Review Exclude Pages", "");
                String exclude = setting(request, "exclude", template, "Review Exclude Page Numbers", "");
                String loadAllPages = setting(request, "loadAllPages", template, "Review Preload Pages", "false");
                Method loadPages = ReviewRequest.class.getDeclaredMethod("loadPages", HttpServletRequest.class, CustomerSurvey.class,
                        String[].class, String[].class, String.class);
                loadPages.setAccessible(true);
                List pages = (List) loadPages.invoke(review, request, survey, exclude.split(","), excludeByName.split(","), loadAllPages);
                request.setAttribute("RequestPages", pages);
                userContext.setInRedirect(false);
                httpSession.setAttribute("UserContext", userContext);
                gotoPage("/" + reviewPage + ".jsp", request, response);
            } else if ("ReviewRequestPage".equals(servlet)) {
                ReviewRequestPage review = new ReviewRequestPage();
                Template template = TemplateCache.getTemplateByName(survey.getCategory(), survey.getSurveyTemplateName());
                String reviewPage = setting(request, "reviewPage", template, "Review Tab JSP", constant(review, "defaultReviewPageTab"));
                Method loadPage = ReviewRequestPage.class.getDeclaredMethod("loadPage", HttpServletRequest.class, CustomerSurvey.class,
                        String.class);
                loadPage.setAccessible(true);
                request.setAttribute("ReviewPage", loadPage.invoke(review, request, survey, request.getParameter("pageInstanceID")));
                userContext.setInRedirect(false);
                httpSession.setAttribute("UserContext", userContext);
                gotoPage("/" + reviewPage + ".jsp", request, response);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A review setting as the review servlets take it: the parameter, else the template's attribute, else the default. */
    private static String setting(HttpServletRequest request, String parameter, Template template, String attribute, String otherwise) {
        String value = request.getParameter(parameter);
        if (value == null || value.length() == 0) {
            value = template.getAttributeValueByType(attribute);
        }
        return value == null || value.length() == 0 ? otherwise : value;
    }

    private static String constant(Object servlet, String name) throws Exception {
        Field field = servlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(servlet);
    }
}
