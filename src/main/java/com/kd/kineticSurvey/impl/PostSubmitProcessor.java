/*
 * Takes a customer survey, a page instance id and the next page, and picks a helper context when
 * it is constructed. runPostAnswerSubmitProcess then sends one field update through the survey's
 * RemedyHandler that requests scoring and marks the answer submit complete. The page's cached
 * answer questions are cleared in the constructor's failure path and, in every case, after the
 * submit attempt. So the constructor must succeed before the method runs.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
  * This is a callout class implementing post submit functions for the kinetic survey.
  * Create an instance and call runPostAnswerSubmitProcess() to 
  * do any post submit processing.  This triggers scoring and the post submit workflow.
  * 
  */

public class PostSubmitProcessor 
		{
			private String 					pageInstanceId         = null;
			private Page   					nextPage			   		  = null;
			private CustomerSurvey customerSurvey	  	     = null;
			private Logger 					logger                 = SurveyLogger.getLogger();
			private String 					loggerId               = "POST-SUBMIT: ";
			private HelperContext    		helperContext		   		  = null;
		
			public PostSubmitProcessor(CustomerSurvey customerSurvey, String pageInstanceId, Page nextPage)
				{
					this.customerSurvey = customerSurvey;
					this.pageInstanceId = pageInstanceId;
					this.nextPage = nextPage;
					
					try
							{
								// When RemedyHandler.SUBMITTER_MODE is exactly "CHANGEABLE" the
								// shared default context is used. Any other value uses the context
								// of the survey's own handler.
								if (RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE"))
										helperContext = RemedyHandler.getDefaultHelperContext(); 	   		
								else
										helperContext = customerSurvey.getRemedyHandler().getHelperContext(); 	
							}
				 
					catch (Exception e)
							{
								logger.error(loggerId + "Exception initializing the post submit process for request [ " + customerSurvey.getCustomerSurveyInstanceID() + "]: " + e, e);
								
								// If the lookup fails, helperContext stays null, and the page's
								// cached questions are dropped here as well.
								if ( (customerSurvey != null) && (pageInstanceId != null))
									    AnswerCache.removePageQuestions(customerSurvey.getSurveyTemplateInstanceID(),
				                                customerSurvey.getCustomerSurveyInstanceID(),
				                                pageInstanceId);
							}
				}
		


				/**
				  * called when the answers have been submitted and processing to complete survey
				  * should be done.
				  * 
				  * NOTE: if the next page is a Confirmation page, then we set the
				  *       SurveyRequest status (CUSTOMER_SURVEY_STATUS_FIELDID) to Completed
				  *       
		 		*/ 
				public void runPostAnswerSubmitProcess()
					{
						if (logger.isDebugEnabled())
			      		logger.debug(loggerId + "runPostAnswerSubmitProcess - answers have been submitted, now triggering scoring and post submit workflow for template: " + customerSurvey.getSurveyTemplateInstanceID() + ", submission: " + customerSurvey.getCustomerSurveyInstanceID());
						try
							{
								// Keys are field ids. The action field gets "GetScores" and field
								// 600000043 gets "AnswerSubmitComplete".
								HashMap fieldMap = new HashMap();
												fieldMap.put(RemedyHandler.ACTIONONE_FIELDID, "GetScores");
			 			                        fieldMap.put("600000043", "AnswerSubmitComplete");
			 			                        
			 			                        // Only a next page whose type equals "Confirmation",
			 			                        // ignoring case, also sets the survey status field
			 			                        // to "Completed". A null next page leaves the status
			 			                        // untouched.
			 			                        if (nextPage != null && (nextPage.getPageType().equalsIgnoreCase("Confirmation")))
			 			                        		fieldMap.put(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, "Completed");
			 			                        
			 			                        // Passes the helperContext chosen in the
			 			                        // constructor, which is null if that lookup threw.
			 			                        customerSurvey.getRemedyHandler().runPostAnswerSubmit(helperContext,
			 			                        		                                                   customerSurvey.getCustomerSurveyRequestID(),
			 									 														fieldMap);
							}
				 
						catch (Exception e)
								{
									// Errors are logged and not rethrown, so the caller cannot
									// tell that the submit failed.
									logger.error(loggerId + "Exception trying to run post submit process for request [ " + customerSurvey.getCustomerSurveyInstanceID() + "]: " + e, e);
								}
						finally
								{					
									// Runs whether or not the submit succeeded, and clears the
									// cached questions for this template, submission and page.
									AnswerCache.removePageQuestions(customerSurvey.getSurveyTemplateInstanceID(),
			                                customerSurvey.getCustomerSurveyInstanceID(),
			                                pageInstanceId);
									
									if (logger.isDebugEnabled())
										logger.debug(loggerId + "runPostAnswerSubmitProcess - scoring and post submit workflow has completed for template: " + customerSurvey.getSurveyTemplateInstanceID() + ", submission: " + customerSurvey.getCustomerSurveyInstanceID());
								}
					}
			
			public CustomerSurvey getCustomerSurvey()
				{
					return customerSurvey;
				}
			
				public String getPageInstanceId()
				{
					return pageInstanceId;
				}
		}
