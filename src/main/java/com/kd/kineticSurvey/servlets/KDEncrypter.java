/*
 * Encrypts the USER_STRING request parameter and writes an HTML page showing both the entered
 * string and its encrypted value. The StringEncrypter uses "DESede" with a key built from
 * RemedyHandler.ENCRYPTION_SEED joined to SurveyUtilities.ENCRYPTION_SALT. A POST is handled
 * exactly as a GET.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.StringEncrypter;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 
 * Simple servlet that encrypts a user-entered string and displays the result.
 *
 */

public class KDEncrypter extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		String userString = request.getParameter("USER_STRING");
		PrintWriter out = response.getWriter();
		try {
			// A new encrypter is built on each request. An exception from building it or from
			// encrypting goes to the catch, which writes an error page instead.
			StringEncrypter encrypter = new StringEncrypter("DESede", RemedyHandler.ENCRYPTION_SEED+SurveyUtilities.ENCRYPTION_SALT);
			String encryptedValue = encrypter.encrypt(userString);
			// Kept empty, so image paths resolve to the context path followed by "/resources/".
			String resourceContext = "";
			out.println("<html>");
			out.println("<head><title>Kinetic Encryption Result</title></head>");
			out.println("<body bgcolor=\"#ffffff\">");
			out.println("<img id='Header' src='"+request.getContextPath()+resourceContext+"/resources/Standard_KS_SurveyHeader.gif' >");
			// Both the entered string and the encrypted value are HTML-escaped before being
			// written into the page.
			out.println("<p><b>String value entered: </b>"+StringEscapeUtils.escapeHtml4(userString)+"</p>");
			out.println("<p><b></b></p>");
			out.println("<p><b>The following encrypted value was generated.</b></p>");
			out.println("<input size=80 type='text' value='"+StringEscapeUtils.escapeHtml4(encryptedValue)+"'><br><br>");
			out.println("<img id='Header' src='"+request.getContextPath()+resourceContext+"/resources/poweredByKS.gif'> ");
			out.println("</body><html>");
		} catch (Exception e) {
			out.println("<html>");
			out.println("<head><title>Unexpected Survey ERROR</title></head>");
			out.println("<body bgcolor=\"#ffffff\">");
			out.println("<p><b>An unexpected error has occured. Please report this error to your Systems Administrator.</b></p>");
			out.println("<p><b>Error generated.</b></p>");
			// Prints the exception's class name and message into the page.
			out.print(e.toString());
			out.println("</body><html>");
		} 
	} 

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doGet(request, response);
	}
}
