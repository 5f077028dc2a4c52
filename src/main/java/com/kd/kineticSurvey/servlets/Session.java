package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class will do session management.  It will verify each time a request is made that the Client Session
 * properties are valid, if they are not valid, it will create new session entry
 */
public class Session
{
	/**
	 * This method will validate a servlet request
	 */
	public static HttpSession validateSession(HttpServletRequest request)
	{
		// An existing session is kept only when both the stored IP and the stored User-Agent
		// match. Any mismatch, or no session at all, gives a fresh one.
		HttpSession httpSession = request.getSession(false);

		if (httpSession != null)
		{
			if (isValidClientSessionIP(httpSession, request))
			{
				if (isValidClientSessionUA(httpSession, request) == false)
				{
					httpSession = createSession(request);
				}
			}
			else
			{
				httpSession = createSession(request);
			}
		}
		else
		{
			httpSession = createSession(request);
		}

		return httpSession;
	}

	/**
	 * This method will complete the session tracking of Session Hijacking by making sure the User agent and IP address stays the same:
	 * the new session keeps the old one's attributes but its user context, so the log-in stays with the client that made it
	 */
	private static HttpSession createSession(HttpServletRequest request)
	{
		HttpSession httpSession = request.getSession(false);
		Map<String, Object> sessionAttributes = new HashMap<String, Object>();

		if (httpSession != null)
		{
			// Attributes are copied before invalidate, because an invalidated session no longer
			// allows reading them.
			Enumeration<String> attributeNames = httpSession.getAttributeNames();
			while (attributeNames.hasMoreElements())
			{
				String name = attributeNames.nextElement();
				if (!"UserContext".equals(name))
					sessionAttributes.put(name, httpSession.getAttribute(name));
			}
			httpSession.invalidate();
		}

		// ip and ua are set after the copy, so the values from the old session are replaced with
		// this client's.
		httpSession = request.getSession(true);

		Iterator<String> attributesIter = sessionAttributes.keySet().iterator();
		while (attributesIter.hasNext())
		{
			String attributeName = attributesIter.next();
			httpSession.setAttribute(attributeName, sessionAttributes.get(attributeName));
		}

		// Save IP information as part of Session:
		httpSession.setAttribute("ip", getRemoteAddress(request));

		// Save User Agent:
		httpSession.setAttribute("ua", request.getHeader("User-Agent"));

		return httpSession;
	}

	/**
	 * This will verify that the requesting IP Address is the same as the one that created the current session. Returns a boolean value to indicate
	 * if the request is valid or not.
	 * 
	 * @return boolean
	 */
	private static boolean isValidClientSessionIP(HttpSession httpSession, HttpServletRequest request)
	{
		boolean valid = false;
		if (httpSession != null)
			valid = getRemoteAddress(request).equals(httpSession.getAttribute("ip"));
		return valid;
	}

	/**
	 * This will verify the requesting serves User Agent as the same one that stared the session.
	 * 
	 * @return boolean to indicate if the UserAgent User agent is valid.
	 */
	private static boolean isValidClientSessionUA(HttpSession httpSession, HttpServletRequest request)
	{
		boolean valid = false;
		if (httpSession != null)
		{
			String userAgent = request.getHeader("User-Agent");
			// A missing User-Agent matches only when none was stored either.
			valid = userAgent == null ? httpSession.getAttribute("ua") == null : userAgent.equals(httpSession.getAttribute("ua"));
		}
		return valid;
	}

	/**
	 * This will return the remote IP address of the request (a load balancer's X-Forwarded-For), not a caller id the
	 * request names (ani), which a survey link may carry on one request only
	 */
	private static String getRemoteAddress(HttpServletRequest request)
	{
		// The whole header value is compared as one string, so a change in a comma-separated proxy
		// list counts as a different address.
		return request.getHeader("x-forwarded-for") != null ? request.getHeader("x-forwarded-for") : request.getRemoteAddr();
	}

	public static void invalidateSession(HttpServletRequest request)
	{
		HttpSession httpSession = request.getSession(false);

		if (httpSession != null)
		{
			httpSession.invalidate();
		}
	}

	/**
	 * This will extract the first Parameter Value as a request parameter.
	 */
	public static String getRequestParameter(HttpServletRequest request, String parameter, String defaultValue )
	{
		String value = null;
		Map parameterMap = request.getParameterMap();
		// An empty-string parameter is returned as "", not as the default. A null default leaves
		// the result null.
		if (parameterMap.containsKey(parameter))
			value =((String[]) parameterMap.get(parameter))[0];
		else if (  defaultValue != null )
			value = defaultValue;
		return value;
	}
	
	/**
	 * This will extract the first Parameter Value as a request parameter. If the paramater was not
	 * provided in the request, then a null will be return for the value
	 */
	public static String getRequestParameter(HttpServletRequest request, String parameter)
	{
		return getRequestParameter(request, parameter, null);
	}
	
	/**
	 * This will encode with XML special characters - to remove this security vulnerability from a querystring.  If the data was not provided
	 * then the default value will be returned.
	 */
	public static String getEncodedRequestParameter(HttpServletRequest request, String parameter, String defaultValue )
	{
		String value = getRequestParameter(request, parameter, defaultValue);
		// A default value is encoded too. Only null skips encoding.
		if ( value != null )
			value = SurveyUtilities.encodeXMLContent(value);
		return value;
	}
	
	/**
	 * This will encode with XML special characters - to remove this security vulnerability from a querystring.  If the data was not provided
	 * then a null will be returned
	 */	
	public static String getEncodedRequestParameter(HttpServletRequest request, String parameter)
	{
		return getEncodedRequestParameter(request, parameter, null);
	}	
	
}
