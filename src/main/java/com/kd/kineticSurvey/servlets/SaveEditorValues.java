/*
 * Takes the form the survey editor posts and sorts each parameter by the marker in its name into
 * its own bucket. Those buckets are per-kind maps of layer HTML keyed by instance ID, per-question
 * layer groups, answer event records and a list of deleted IDs. All of them go to
 * RemedyHandler.updateQuestionsLayers in one call. A short page then confirms the save and closes
 * its window, and any exception goes to the error page instead.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveEditorValues extends KineticSurvlet {
	/**
	 * Gathers the pieces of one question that arrive as separate parameters: outer, number, label
	 * and answer layers plus the answer attributes. Any piece whose parameter was not posted stays
	 * null.
	 */
	public class QuestionLayers {
		public String instanceID;
		public String outerLayer;
		public String numberLayer;
		public String labelLayer;
		public String answerLayer;
		public String attributes;
		
		QuestionLayers(String instanceID) {
			this.instanceID = instanceID;
		}
		
		void setOuterLayer(String layer) {
			this.outerLayer = layer;
		}
		
		void setNumberLayer(String layer) {
			this.numberLayer = layer;
		}
		
		void setLabelLayer(String layer) {
			this.labelLayer = layer;
		}		
		
		void setAnswerLayer(String layer) {
			this.answerLayer= layer;
		}	
		
		void setAttributes(String attributes) {
			this.attributes = attributes;
		}
		
	}	
	
	/**
	 * One script snippet tied to a question instance and an event name, built from a single
	 * POST_EVENT parameter.
	 */
	public class AnswerEvent {
		public String instanceID;
		public String eventName;
		public String code;
		
		AnswerEvent(String instanceID, String eventName, String code) {
			this.instanceID = instanceID;
			this.eventName = eventName;
			this.code = code;
		}
	}	
	
	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
		try {	
	    		logger.debug("Request received for SaveEditorValues: " + SurveyUtilities.getRemoteAddr(request)
	    					 + "\n Browser: " + request.getHeader("User-Agent"));					
		    	
				String surveyID = "";
				String pageID = "";
				String contentsValue = "";
				Map otherLayers = new HashMap();
				Map buttonLayers = new HashMap();
				Map pageLayers = new HashMap();
				Map sectionLayers = new HashMap();
				Map dynamicTextLayers = new HashMap();
				Map questions = new HashMap();
				List answerEvents = new Vector();
				List deletedItems = new Vector();
				Map imageLayers = new HashMap();
				Map imageElements = new HashMap();
				
				Map parameterMap = request.getParameterMap();
				Iterator keyItr = parameterMap.keySet().iterator();
				
				// Matching uses indexOf, so a marker anywhere in the key counts and the first
				// branch that matches wins. A key containing "SurveyID" or "PageID" is taken as
				// those values before any POST_ marker is checked.
				while (keyItr.hasNext()) {
					String key = (String) keyItr.next();
					// getParameter returns only the first value when a key is repeated.
					String value = request.getParameter(key);							
					if (key.indexOf("SurveyID") != -1){ 
						surveyID = value;
					} else if (key.indexOf("PageID") != -1) {
						pageID = value;
					} else if (key.indexOf("POST_Contents") != -1) {
						contentsValue = value;
					} else if (key.indexOf("POST_USER_") != -1) {						
						// The substring drops the prefix by its length, so the key must begin with
						// that prefix. A suffix seen twice overwrites the earlier value in the
						// map.
						otherLayers.put(key.substring("POST_USER_".length(), key.length()), value);
					} else if (key.indexOf("POST_BUTTON_") != -1) {
						buttonLayers.put(key.substring("POST_BUTTON_".length(), key.length()), value);
					} else if (key.indexOf("POST_PAGE_") != -1) {
						pageLayers.put(key.substring("POST_PAGE_".length(), key.length()), value);
					} else if (key.indexOf("POST_SECTION_") != -1) {
						sectionLayers.put(key.substring("POST_SECTION_".length(), key.length()), value);
					} else if (key.indexOf("POST_DYNAMIC_TEXT_") != -1) {									
						dynamicTextLayers.put(key.substring("POST_DYNAMIC_TEXT_".length(), key.length()), value);
					} else if (key.indexOf("POST_IMAGE_") != -1) {									
						imageLayers.put(key.substring("POST_IMAGE_".length(), key.length()), value);	
					} else if (key.indexOf("POST_ELIMAGE_") != -1) {									
						// These are elements that don't have a layer that the original was put on.
						imageElements.put(key.substring("POST_ELIMAGE_".length(), key.length()), value);							
					} else if (key.indexOf("POST_Q") != -1) {								
						// idx is the prefix length plus one, and the idx-1 below undoes the one.
						// For example, POST_QLABEL_123 gives idx 13 and instance ID 123. Keys in
						// this branch must carry one of the five prefixes tested here.
						int idx = -1;
						if (key.lastIndexOf("POST_QLAYER_") != -1)
							idx = "POST_QLAYER_".length()+1;
						else idx = -1;
						if (idx == -1 && key.lastIndexOf("POST_QNUMBER_") != -1)
							idx = "POST_QNUMBER_".length()+1;
						if (idx == -1 && key.lastIndexOf("POST_QLABEL_") != -1)
							idx = "POST_QLABEL_".length()+1;
						if (idx == -1 && key.lastIndexOf("POST_QANSWER_") != -1)
							idx = "POST_QANSWER_".length()+1;
				        // "POST_QATTRIBUTES_QANSWER_" does not contain "POST_QANSWER_", so
				        // attribute keys fall through to this test and then to their own setter
				        // below.
				        if (idx == -1 && key.lastIndexOf("POST_QATTRIBUTES_QANSWER_") != -1)
				            idx = "POST_QATTRIBUTES_QANSWER_".length()+1;
						
						// We Have a Question Layer:
						String instanceID = key.substring(idx-1,key.length());
						// A question's layers come as separate parameters in any order, so its
						// holder is created on first sight and filled in by later keys.
						QuestionLayers layers = (QuestionLayers) questions.get(instanceID);
						if (layers == null) {
							layers = new QuestionLayers(instanceID);
							questions.put(instanceID, layers);
						} 
						
						if (key.indexOf("POST_QLAYER_") != -1) {
							layers.setOuterLayer(value);
						} else if (key.indexOf("POST_QNUMBER_") != -1) {
							layers.setNumberLayer(value);
						} else if (key.indexOf("POST_QLABEL_") != -1) {
							layers.setLabelLayer(value);
						} else if (key.indexOf("POST_QANSWER_") != -1) {
							layers.setAnswerLayer(value);
						} else if (key.indexOf("POST_QATTRIBUTES_QANSWER_") != -1) {
							layers.setAttributes(value);
						}
						
					} else if (key.indexOf("POST_EVENT") != -1) {
						// The instance ID follows the last "EVENT_" plus the "QLAYER_" after it,
						// and the event name lies between the first and last "EVENT_", less the
						// joining underscore. For example, POST_EVENT_onChange_EVENT_QLAYER_42
						// gives event onChange for instance 42.
						String instanceID = key.substring(key.lastIndexOf("EVENT_") + "EVENT_QLAYER_".length(), key.length());
						String eventName = key.substring(key.indexOf("EVENT_") + "EVENT_".length(), key.lastIndexOf("EVENT_")-1);
						answerEvents.add(new AnswerEvent(instanceID, eventName, value));						
					} else if (key.indexOf("POST_DELETE") != -1) {
						// After "POST_DELETE_" is removed, a "USER_" or "IMAGE_" marker is
						// stripped the same way. For example, POST_DELETE_USER_7 leaves 7. The key
						// must carry one of these two markers.
						String instanceID = key.substring("POST_DELETE_".length(), key.length());
						int idx = -1;
						if (instanceID.lastIndexOf("USER_") != -1)
							idx = "USER_".length()+1;
						else idx = -1;
					    if (idx == -1 && instanceID.lastIndexOf("IMAGE_") != -1)
					        idx = "IMAGE_".length()+1;
					    						
						instanceID = instanceID.substring(idx-1,instanceID.length());						
						// We Have a Item Layer:
						deletedItems.add(instanceID);
					}
				}
				
				// The handler is set up from the same request parameters before it writes the
				// collected layers.
				RemedyHandler handler = new RemedyHandler();
				handler.initialize(parameterMap);							
				handler.updateQuestionsLayers(surveyID, pageID, contentsValue, questions, otherLayers, buttonLayers, 
						answerEvents, deletedItems, imageLayers, imageElements, pageLayers, sectionLayers, dynamicTextLayers);								
				// Written only after the update returns. The page clears opener.saveMode and
				// closes itself two seconds later.
				ServletOutputStream out = response.getOutputStream();	
				
				out.println("    <html>");
				out.println("    <title>Saved Results</title>");
				out.println("    <script>function setToClose(){setTimeout('window.close()', 2000);opener.saveMode=false;}</script>");
				out.println("    <body bgcolor='#CCCCCC' style='font: 14px Arial;' onLoad='setToClose()'>");
				out.println("     <div id='PropStyle' style='position:absolute; width:292px; height:151px; z-index:2; left: 23px; top: 26px; font: 18px Arial; '>");
				out.println("     <p style='margin:10px;'><b>Your Editor values have been saved.</b></p></div>");
				out.println("    </body>");
				out.println("    </html>");							
			
        } catch (Exception e) {
            // Parsing and update failures both end here, with no page content from above.
            sendToErrorPage(e, request, response, "", null);
        }
    }
	    
}
