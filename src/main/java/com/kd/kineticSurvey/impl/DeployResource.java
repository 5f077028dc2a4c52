/*
 * Servlet endpoint whose request handling only prints a fixed line to standard output and writes
 * nothing to the response.
 */
package com.kd.kineticSurvey.impl;

import com.kd.kineticSurvey.servlets.KineticSurvlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployResource extends KineticSurvlet {
	public DeployResource() { }

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

		System.out.println("Made it OK"); 
	}
}
