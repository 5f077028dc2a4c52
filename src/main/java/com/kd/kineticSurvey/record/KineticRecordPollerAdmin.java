/*
 * Servlet that owns one process-wide KineticRecordPoller, starting it when the container
 * initializes the servlet and stopping it on destroy. getRecordPoller builds the poller lazily
 * under the class lock, so init, destroy, main and the string-returning wrappers all act on the
 * same instance. doIt maps an operation word to startService, stopService or getState, and
 * callService and its three wrappers route through it.
 */
package com.kd.kineticSurvey.record;

import com.kd.kineticSurvey.impl.RemedyHandler;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KineticRecordPollerAdmin extends HttpServlet {

    private String urlOverride = "";
    /**
     * Static, so every instance of this servlet and the command-line path share one poller.
     */
    private static KineticRecordPoller poller = null;

    public KineticRecordPollerAdmin() {
    }

	public static synchronized KineticRecordPoller getRecordPoller() {
		if(poller == null) { //this action should be performed only once, so check if kinetic record poller is null or not.
			poller = new KineticRecordPoller(); //create a new instance of KineticRecordPoller class.
		}
		return poller; //return the KineticRecordPoller instance.
	}

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        //start the poller
        try {
        	getRecordPoller().startService(); //start the service for record creation.
        } catch (Throwable ie) {
            System.out.print("Exception occurred during startup.  This is typically an error when loading properties file" +
                                     " or jar/dll files not in path.  Check file name and path:  " + ie);
            destroy(); // stop the poller
        }
    }

    public void doGet(
                        HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {

    }

    public void doPost(
                        HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public void destroy() {
        getRecordPoller().stopService();
    }

    /**
     * Command-line entry: the first argument selects start, stop or status, and the result is
     * printed. It acts on a poller created in this process.
     */
    public static void main(String[] args) {
        KineticRecordPollerAdmin test = new KineticRecordPollerAdmin();
        try {
            String response = test.doIt(args);
            System.out.println("It ran and returned: Status=" + response);
        } catch (Exception e) {
            System.out.println("Catastrophic failure...");
            e.printStackTrace();
        }
    }

    private String doIt(String[] args) throws Exception {

        String retObj = "INVALID OPERATION";
        URL endpoint = null;
        String operation = "";
        KineticRecordPoller myPoller = getRecordPoller();

        // With no arguments, operation stays empty and no branch matches, so "INVALID OPERATION"
        // is returned. Matching ignores case, so "STOP" works as well as "stop".
        if (args.length > 0) {
            operation = args[0];
        }
        if (operation.equalsIgnoreCase("start")) {
            retObj = myPoller.startService();
        }
        if (operation.equalsIgnoreCase("stop")) {
            retObj = myPoller.stopService();
        }
        if (operation.equalsIgnoreCase("status")) {
            retObj = myPoller.getState();
        }
        return retObj;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    public void setUrlOverride(String urlOverride) {
        // Null is ignored, so urlOverride is never null and the trim in callService cannot fail.
        if (urlOverride != null) {
            this.urlOverride = urlOverride;
        }
    }

    public void setDefaultURL() {
        // The override changes only when WSURL has non-blank text; otherwise the previous value
        // stays.
        if (RemedyHandler.WSURL.trim().length() > 0) {
            this.urlOverride = RemedyHandler.WSURL + "/KineticRecordPoller";
        }
    }

    public String callService(String operation) {
        String retVal = "";
        String[] parms = null;
        // The operation goes first, followed by the override when it is non-blank. Any exception
        // from doIt comes back as "Call Failed".
        if (urlOverride.trim().length() > 0) {
            parms = new String[2];
            parms[0] = operation;
            parms[1] = urlOverride;
        } else {
            parms = new String[1];
            parms[0] = operation;
        }
        try {
            retVal = doIt(parms);
        } catch (Exception e) {
            retVal = "Call Failed";
        }
        return retVal;
    }

    public String startService() {
        return callService("start");
    }

    public String stopService() {
        return callService("stop");
    }

    public String serviceState() {
        return callService("status");
    }
}
