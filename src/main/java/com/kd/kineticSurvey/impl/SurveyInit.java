/*
 * Servlet whose init loads the survey properties. A finally block then turns on API connection
 * pooling when a limit is set and prints system information, even if loading failed. A second
 * stage clears temporary files and gives the default helper context to the two cache property
 * managers, calling destroy if any of that throws.
 */
package com.kd.kineticSurvey.impl;

import com.kd.kineticSurvey.beans.SystemInfo;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.kd.ksr.bridges.KsrBridgePropertyManager;
import com.kd.ksr.caching.ArsCachePropertyManager;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ProxyManager;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Servlet that loads the survey properties and initializes the application when it is started.
 */
public class SurveyInit extends HttpServlet {

    public void init(ServletConfig config) throws ServletException 
    {
		super.init(config);

        try {
			SurveyUtilities.loadSurveyProperties(config);
		}
        catch(ARException ae)
        {
        	// An ARException whose first status has message number 90 is ignored without output.
        	// Any other AR error is printed, and startup continues.
        	if(ae.getLastStatus() != null && ae.getLastStatus()[0].getMessageNum() == 90L)
        	{
        		// do nothing - we may not have what we need in the properties to connect.
        	}
        	else
        	{
        	    System.out.println("Properties were loaded, but could not connect to the Remedy server: " + ae);
        	}
        }	
        catch(Exception ex) {
            System.out.println("Exception occurred in loading properties file: " + ex);
        }
        finally {
        	// Pooling is turned on only for a positive limit. Zero or below leaves the
        	// ProxyManager settings as they are.
        	if(RemedyHandler.API_CONNECTION_LIMIT > 0)
        	{
            	ProxyManager.setConnectionLimits(RemedyHandler.API_CONNECTION_LIMIT);
            	ProxyManager.setUseConnectionPooling(true);
        	}

            SystemInfo.printSystemInfo(getServletContext());
            SystemInfo.printApplicationInfo();
            SystemInfo.printArServerInfo();
            SystemInfo.printConnectionPooling();
            SystemInfo.printSystemInfoEnd();
        }

        try
        {
        	SurveyUtilities.cleanUpJRubyTemp();
            UploadFile.cleanUpFile(RemedyHandler.FULL_PATH_TO_CONTEXT);
        	ArsCachePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
            KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
        }
        catch(Throwable t)
        {
        	System.out.println("Exception occurred during startup: " + t);
        	// Catching Throwable keeps init from failing. destroy is called, but init still
        	// returns normally.
        	destroy();
        }
	}
}
