/*
 * Admin console action: starts or stops the record poller depending on the operation parameter,
 * stores curActive in the session and redirects to AdminConsole. Any failure is sent to the error
 * page.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.record.KineticRecordPollerAdmin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class for Servlet: TaskManagerServlet
 */
public class TaskManagerServlet extends KineticSurvlet
{

    public TaskManagerServlet()
    {
        super();
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HttpSession httpSession = Session.validateSession(request);
            String operation = request.getParameter("operation");
            String curActive = request.getParameter("curActive");
            // START and STOP are matched ignoring case; any other value or a missing operation
            // only stores curActive and redirects.
            if (operation != null)
            {
                if (operation.equalsIgnoreCase("START"))
                {
                    KineticRecordPollerAdmin.getRecordPoller().startService();
                }
                if (operation.equalsIgnoreCase("STOP"))
                {
                    KineticRecordPollerAdmin.getRecordPoller().stopService();
                }

            }
            // A null curActive removes the attribute, as setAttribute with a null value does.
            httpSession.setAttribute("curActive", curActive);
            response.sendRedirect("AdminConsole");
        } catch (Exception e)
        {
            sendToErrorPage(e, request, response, "", null);
        }
    }

}
