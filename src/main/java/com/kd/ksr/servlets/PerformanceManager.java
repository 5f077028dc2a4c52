/*
 * Serves the performance console over the static Profiler. GET renders a service report, a
 * recording page or the manager page; when an action parameter is given instead, it changes
 * profiler state and redirects to the bare request URI. The chosen view is kept in the HTTP
 * session so it persists across requests. A started recording's id is stored in the session under
 * the Profiler's attribute name. On servlet shutdown, all recordings and the active recording are
 * cleared.
 */
package com.kd.ksr.servlets;

import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to query event analytics status.
 */
public class PerformanceManager extends HttpServlet
{
	/**
	 * Clearing here drops the recordings held by the static Profiler when the container unloads
	 * the servlet.
	 */
	@Override
	public void destroy()
	{
		Profiler.clearRecordings();
		Profiler.clearActiveRecording();
	}
	
	/**
	 * Handles GET requests to obtain console status information
	 * 
	 * @param request The servlet request object
	 * @param response The servlet response object
	 */
	@SuppressWarnings("deprecation")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		RequestDispatcher dispatcher = null;
		
		request.setAttribute("RequestUri", request.getRequestURI());
		request.setAttribute("QueryString", request.getQueryString());
		
		HttpSession session = Session.validateSession(request);
		
		// A view parameter overrides the one stored in the session. Without it the previous choice
		// is reused, and the request attribute is null if no view was ever set.
		String view = request.getParameter("view");
		if (view != null)
			session.setAttribute("view", view);
		
		request.setAttribute("view", session.getAttribute("view"));
		
		// Branches are checked in order: srv wins over rid, and rid over action, so a request
		// carrying both srv and action performs no action.
		if (request.getParameter("srv") != null)
		{
			try
			{
				Template template = TemplateCache.getTemplateByInstanceId(request.getParameter("srv"));
				
				request.setAttribute("Template", template);
				
				// Without rid the report uses the global profile. With an unknown rid no profile
				// attribute is set, so the JSP receives none.
				if (request.getParameter("rid") == null)
				{
					request.setAttribute("profile", Profiler.getGlobalProfile());
				}
				else
				{
					Recording recording = Profiler.getRecording(request.getParameter("rid"));
					if (recording != null)
						request.setAttribute("profile", recording.getProfiler().buildProfile());
				}
			}
			catch (Exception e)
			{
				// Any failure in the template lookup or profile build surfaces as a
				// ServletException, and no forward happens.
				throw new ServletException(e);
			}
			
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/reports/serviceItem.jsp");
			dispatcher.forward(request, response);
		}
		else if (request.getParameter("rid") != null)
		{
			Recording recording = null;
			
			// The literal Global selects the global recording rather than one looked up by id.
			if ("Global".equals(request.getParameter("rid")))
				recording = Profiler.getGlobalRecording();
			else
				recording = Profiler.getRecording(request.getParameter("rid"));
			
			request.setAttribute("recording", recording);
			
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/recording.jsp");
			dispatcher.forward(request, response);
		}
		else if (request.getParameter("action") == null)
		{
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/manager.jsp");
			dispatcher.forward(request, response);
		}
		else
		{
			if ("clear".equals(request.getParameter("action")))
			{
				Profiler.resetGlobalProfiler();
			}
			else if ("clearRecordings".equals(request.getParameter("action")))
			{
				Profiler.clearRecordings();
			}
			else if ("enable".equals(request.getParameter("action")))
			{
				Profiler.enableGlobalAnalytics();
			}
			else if ("endRecording".equals(request.getParameter("action")))
			{
				Profiler.clearActiveRecording();
				
				Recording recording = Profiler.getRecording(request.getParameter("id"));
				// An id of no recording (deleted, or never started) has nothing to end.
				if (recording != null)
					recording.end();
			}
			else if ("deleteRecording".equals(request.getParameter("action")))
			{
				Profiler.clearActiveRecording();
				
				Profiler.removeRecording(request.getParameter("id"));
			}
			else if ("disable".equals(request.getParameter("action")))
			{
				Profiler.disableGlobalAnalytics();
			}
			else if ("startRecording".equals(request.getParameter("action")))
			{
				// Ids combine the session id and the current milliseconds, e.g. abc-1000, so
				// recordings from one session differ when started in different milliseconds.
				Recording recording = Profiler.startRecording(session.getId() + "-" + System.currentTimeMillis());
				session.setAttribute(Profiler.RECORDING_ID_SESSION_ATTRIBUTE, recording.getId());
			}
			else
			{
				// Kept in the session, as the view is, since the request ends in a redirect; the
				// manager page shows it once.
				session.setAttribute("warning", "Unknown action '" + request.getParameter("action") + "'.");
			}
			
			// The request URI excludes its query string, so redirecting to it drops the action
			// parameter and reloading the page does not rerun the action.
			response.sendRedirect(request.getRequestURI());
		}
	}
}
