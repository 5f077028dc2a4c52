package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.Message;
import com.kd.kineticSurvey.servlets.Session;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
	 * Utility class to look up messages, either for a specific survey template
	 * from the Remedy server or from the message list that is loaded once and
	 * then cached in memory.
	 * Lookup order: a message matching the passed in locale, then a message
	 * without a locale (template specific lookup only), then the first
	 * message found with the given name.
	 * 
	 * NOTE: this means a poor implementation of storing messages by locale
	 *       could result in messages from the wrong language being retrieved
	 *       and shown to the user.  Be careful.
 */
public class MessageHandler
{
	/**
	 * Null until the first call to getMessages() runs initialize(); it is replaced as a whole
	 * list, never changed in place.
	 */
	private static List messages;
	private static Logger logger = SurveyLogger.getLogger();

	/** Returns a copy of the passed in message.
	*/
	public static Message cloneMessage(Message msg)
	{
		return (Message)msg.clone();
	}
	
	/** Gets the messageIdentifier message defined for the passed in survey template
	  * and language/locale.  If no locale specific message is found, the message
	  * without a locale is returned.  If the template has no such message, the
	  * cached message list is searched instead.
	*/
	public static Message retrieveMessage(String messageIdentifier, String locale, String surveyTemplateInstanceID, RemedyHandler remedyHandler) throws Exception
	{
		 // Stays null on every path that returns a template message, so the cached list is only
		 // consulted when the template gives nothing usable.
		 Message message									 = null;
		 // Holds the last entry with a blank locale; with several such entries the later one wins.
		 Message nolocaleMessage                   = null;
		 HelperContext helperContext 					 = null;
		 
		 if (remedyHandler != null)
		 	{
			 		helperContext	= remedyHandler.getHelperContext();
		 	}

		 // if we have a template we need to search for a specific message
		 
		 if (surveyTemplateInstanceID != null  && surveyTemplateInstanceID.trim().length() > 0)
		 	{
			 	// Without a helper context the template lookup is skipped silently and the cached
			 	// list is searched instead.
			 	if (helperContext != null)
			 		{		 	
				 		ArsHelper arsHelper 	= new ArsHelper(helperContext, "KS_SRV_WebUserMessage");
				 		StringBuffer qual 	= new StringBuffer();
				 								// Both values are placed inside double-quoted
				 								// literals, so embedded quotes are doubled first;
				 								// for example my"id becomes my""id.
				 								qual.append("'MessageIdentifier'=\"");
												qual.append(quoteQualificationValue(messageIdentifier));
												qual.append("\" AND 'SurveyInstanceID'=\"");
												qual.append(quoteQualificationValue(surveyTemplateInstanceID));
												qual.append("\"");	
						List messageEntries 		= arsHelper.doGetSimpleEntryList(qual.toString());
				 
						if (messageEntries != null && messageEntries.size() > 0)
						
							{
								SimpleEntry messageEntry = null;
								
								if (logger.isDebugEnabled())
									logger.debug("MessageHandler: qual [" + qual + "] on form [KS_SRV_WebUserMessage] resulted in [" + messageEntries.size() + "] entries."); 
								
								for (Iterator it = messageEntries.iterator(); it.hasNext(); )
									{
										messageEntry = (SimpleEntry)it.next();
										Message newMessage = new Message();
															 // The same field ids are read in initialize(), so a
															 // field added here must be added there too.
															 newMessage.setLocale(messageEntry.getEntryFieldValue("160"));
															 newMessage.setMessageIdentifier(messageEntry.getEntryFieldValue("700002315"));
															 newMessage.setMessageText(messageEntry.getEntryFieldValue("700002319"));
															 newMessage.setMessageTextStyle(messageEntry.getEntryFieldValue("700002309"));

															 newMessage.setPageBackgroundColor(messageEntry.getEntryFieldValue("700002297"));
															 newMessage.setPageBackgroundImage(messageEntry.getEntryFieldValue("700002329"));
															 newMessage.setPageName(messageEntry.getEntryFieldValue("700002323"));
															 newMessage.setPageStylesheet(messageEntry.getEntryFieldValue("700002334"));
															 newMessage.setHeaderFile(messageEntry.getEntryFieldValue("700002342"));
			
															 // A blank locale is checked before the locale match
															 // below, so an entry with no locale is never
															 // returned as the locale match.
															 if (newMessage.getLocale() == null || newMessage.getLocale().trim().length() == 0)
															 	{
																	// keep the non-locale specific message in case we can't find a locale matching message
																	 nolocaleMessage = newMessage;
															 	}
														 
															// An exact, case-sensitive match returns at once;
															// with a blank requested locale nothing matches here
															// and only the no-locale entry can come back.
															if (locale != null && locale.trim().length() > 0 && newMessage.getLocale() != null && newMessage.getLocale().equals(locale))
																	return newMessage;
										}
								
									// When entries exist but none match and none lacks a locale,
									// this falls through to the cached list search.
									if (nolocaleMessage != null)
											return nolocaleMessage;
						}    
	
			 			else			/// here we can't find a message for the passed-in template - fall thru to local list
			 				{
								if (logger.isDebugEnabled())
									logger.debug("MessageHandler: qual [" + qual + "] on form [KS_SRV_WebUserMessage] resulted in zero entries."); 
							}	
		    		}
			}	

		   // if we got here with no template or we couldn't find a message related to the survey with the message id
		   
			return retrieveMessage(messageIdentifier, locale);
	}
	

	/** Gets the messageIdentifier message that is for the passed in 
	  * language/locale.  If no language specific item found, currently just 
	  * returns the first item 
	*/
	public static Message retrieveMessage(String messageIdentifier, String locale) throws Exception
	{
		// A null identifier would make equals() below always false, so it is answered with null
		// straight away.
		if (messageIdentifier == null)
				return null;
		
		Message nextMessage = null;
		Iterator iterator   = null;

		if (locale != null && locale.trim().length() > 0)
			{		
				//first look for the message with proper locale
					
				for (iterator = getMessages().iterator(); iterator.hasNext(); )
			    		{   	
			    				nextMessage = (Message)iterator.next();
								
									// Assumes every cached message has a non-null identifier; a
									// null one would throw here.
									if (nextMessage.getMessageIdentifier().equals(messageIdentifier) && nextMessage.getLocale() != null && nextMessage.getLocale().equals(locale)) 
								{
			    					return nextMessage;
								}
						}
			}
		
		// if not found, then look for the first message that matches the identifier by ignoring locale
	
		for (iterator = getMessages().iterator(); iterator.hasNext(); )
    		{   	
    				nextMessage = (Message)iterator.next();
    		
    				// This is the fallback, so a message in any language can be returned when the
    				// requested locale has none.
    				if (nextMessage.getMessageIdentifier().equals(messageIdentifier)) 
    					{
    						return nextMessage;
    					}
    		}
	
		//not found
		return null;
	}
	
	/**
	 * Doubles any double quote so the value stays inside a quoted
	 * qualification string literal.
	 */
	private static String quoteQualificationValue(String value) {
		if (value == null)
			return null;
		return value.replace("\"", "\"\"");
	}

	/**
	 * Loads the cache on first use.
	 */
	private static List getMessages() throws Exception {
        // The check is not synchronized, so concurrent first calls may each load the list; the
        // last one assigned is kept.
        if (messages == null) {
           try {
                initialize();
            } catch(Exception e) {
                logger.error("MessageHandler getMessages Failed: ", e);
                // The cause is logged, and callers only get a generic message; messages stays
                // null, so the next call retries the load.
                throw new Exception("There was a problem retrieving messages from the server");
            }
        }
        return messages;
    }

	/**
	 * Sets messages cache.
	 * @param list
	 */
	private static void setMessages(List list) {
       messages = list;
    }
	
	/** 
	 * Stores the message in the session (if given) and forwards the request.
	 * @param dispatcherWithURL
	 * @param request
	 * @param response
	 */
	public static void sendMessage(RequestDispatcher dispatcherWithURL,
											 HttpServletRequest request,
											 HttpServletResponse response,
											 Message messageInfo) throws Exception
	{
		 // The session is checked even when there is no message to store.
		 HttpSession session = Session.validateSession(request);
		 
		 if (messageInfo != null)
		 	{
			 session.setAttribute("messageInfo", messageInfo);
		 	}
		 	
		 // The dispatcher is always used to forward, whether or not a message was stored.
		 dispatcherWithURL.forward(request, response);
	}

	public static void initialize() throws Exception
	{
		List      messageSimpleEntries 		= null;
	 	Iterator  iterator 							= null;

		messageSimpleEntries = RemedyHandler.loadMessages();
		// The helper answers null, not an empty list, when no message is Active.
		if (messageSimpleEntries == null) messageSimpleEntries = new Vector();
		
		// The list is filled completely before it is published, so readers never see a partly
		// loaded cache.
		List messages = new Vector();

		for (iterator = messageSimpleEntries.iterator(); iterator.hasNext(); )
	 		{
	 			SimpleEntry messageEntry = (SimpleEntry)iterator.next();
	 			Message newMessage 			= new Message();
	 			newMessage.setLocale(messageEntry.getEntryFieldValue("160"));
	 			newMessage.setMessageIdentifier(messageEntry.getEntryFieldValue("700002315"));
	 			newMessage.setMessageText(messageEntry.getEntryFieldValue("700002319"));
	 			newMessage.setMessageTextStyle(messageEntry.getEntryFieldValue("700002309"));
	 			newMessage.setPageBackgroundColor(messageEntry.getEntryFieldValue("700002297"));
	 			newMessage.setPageBackgroundImage(messageEntry.getEntryFieldValue("700002329"));
	 			newMessage.setPageName(messageEntry.getEntryFieldValue("700002323"));
	 			newMessage.setPageStylesheet(messageEntry.getEntryFieldValue("700002334"));
	 			newMessage.setHeaderFile(messageEntry.getEntryFieldValue("700002342"));
				messages.add(newMessage);
			}
		
		if (logger.isDebugEnabled())
				logger.debug("Loaded " + messages.size() + " messages."); 
						 
		MessageHandler.setMessages(messages);	
	}	
}
