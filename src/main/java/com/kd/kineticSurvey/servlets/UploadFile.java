/*
 * Handles a survey attachment upload posted from a popup window: it checks the session and
 * question, looks up the question's size and file-type rules through RemedyHandler and ArsHelper,
 * parses the multipart body with Commons FileUpload and stores the file under
 * work/<session>/<question> with a timestamp name. getValidationFields passes its results back
 * through request attributes, which processRequest reads straight after, so it must run before the
 * upload is parsed. On success the reply page writes the names into the opener window's question.
 * On size or extension errors, sendError clears that question instead. cleanUpFile and
 * deleteDirectory are static helpers that prune the shared work directory at a throttled pace
 * tracked in lastCleanup.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Servlet implementation class for Servlet: UploadFile
 * 
 */
public class UploadFile extends KineticSurvlet {
	/**
	 * Prefix put on every debug message this servlet logs, so its lines can be picked out of the
	 * shared log.
	 */
	private String loggerID = "ATTCH:: ";

	/**
	 * Static, so one timestamp is shared by every caller of cleanUpFile across all requests; null
	 * means no sweep has run yet.
	 */
	private static Date lastCleanup = null;

	@Override
	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) {

		// Don't process if the method isn't post
		if (!request.getMethod().equalsIgnoreCase("POST")) {
			// Non-POST requests get no body written at all.
			return;
		}

		//Initialize some things (this request's own: one servlet serves concurrent uploads)
		boolean enforceFileTypes = false;
		// These are declared before the try so the catch blocks can still use sizeLimit for the
		// size message and questionID and parameterMap for the error pages.
		long sizeLimit = 0;
		String questionID = "";
		String sessionID = "";
		Map parameterMap = null;
		HttpSession httpSession = null;

		try {

			response.setContentType("text/html");
			PrintWriter out = response.getWriter();

			//Validate the session
			httpSession = Session.validateSession(request);
			
			//Get info
			parameterMap = request.getParameterMap();
			questionID = request.getParameter("questionID");
			sessionID = request.getParameter("sessionID");
			
			// Both IDs are needed later to build the storage path, so a blank value stops the
			// request before anything touches the disk.
			if(sessionID == null || sessionID.trim().length() == 0) {
				sendToErrorPage(new Exception("This request has been made with an invalid session ID"), request, response, null, parameterMap);
				return;
			}
			if(questionID == null || questionID.trim().length() == 0) {
				sendToErrorPage(new Exception("This request has been made with an invalid question ID"), request, response, null, parameterMap);
				return;
			}
			
			String contextPath = RemedyHandler.FULL_PATH_TO_CONTEXT;
			
			// mkdir creates only this last level, so the context path itself must already exist or
			// the error page below is returned.
			File attachmentFilesDirectory = new File(contextPath + "work");
			if (!attachmentFilesDirectory.exists()) {
				if (!attachmentFilesDirectory.mkdir()) {
					out.println("<html>");
					out.println("<head>");
					out.println("<title>File Uploaded Error</title>");
					out.println("</head>");
					out.println("<body bgcolor='#FFFFFF' style='font: 14px Arial;'>");
					out.println("Your upload has failed. ");
					out.println("The server was unable to create the required directory :" + contextPath + "attachmentFiles");
					out.println("Please contact your Remedy Systems administrator");
					out.println("</body>");
					out.println("</html>");
					out.close();
					return;
				}
			}
			
			//Make the session token safe for the directory structure
			String sessionStr = stripCharacters(URLDecoder.decode(sessionID, "UTF-8"));
			
			//Do this so we can fetch validation information from the Remedy
			//form.
			RemedyHandler remedyHandler = new RemedyHandler();
			// The handler must be initialized from the request parameters first, because
			// getValidationFields asks it for its helper context.
			remedyHandler.initialize(parameterMap);
		    			
			//Get validation information for this upload.
			String templateId = getValidationFields(remedyHandler, questionID, request);
			// getValidationFields always sets these attributes, even when the lookup fails, so the
			// unboxing casts receive false and 0 rather than null in that case.
			enforceFileTypes = (Boolean) request.getAttribute("enforceFileTypes");
			sizeLimit = (Long) request.getAttribute("sizeLimit");
			
			//Make sure the session holds the question's template, otherwise give up.
			if(templateId == null || httpSession.getAttribute(templateId) == null) {
				sendToErrorPage(new Exception("This request has been made with an invalid session ID. Your session may have timed out."), request, response, null, parameterMap);
				return;
			}


			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);

			long maxFileSize = -1;
			try {
				maxFileSize = sizeLimit;
				// The limit is stored in kilobytes and FileUpload counts bytes, so for example 500
				// becomes 500000.
				maxFileSize *= 1000;
			} catch (Exception ignore) {
			}

			//A question without a limit (0) takes any size: the upload knows only -1 as no limit.
			upload.setSizeMax(sizeLimit > 0 ? maxFileSize : -1);

			//Get some upload header info from the request.
			List items = upload.parseRequest(request);

			//Create a place to store the uploaded files.
			File filePath = new File(contextPath + "work" + File.separatorChar
					+ sessionStr + File.separatorChar + questionID);

			//Make sure the upload location stays inside the work directory.
			String workDirPath = attachmentFilesDirectory.getCanonicalPath() + File.separator;
			// questionID is not passed through stripCharacters, so a value such as "../x" could
			// resolve outside work. Comparing canonical paths against work plus a separator
			// catches that, and also a sibling like "work2".
			if (!filePath.getCanonicalPath().startsWith(workDirPath)) {
				sendToErrorPage(new Exception("This request has been made with an invalid question ID"), request, response, null, parameterMap);
				return;
			}

			/*
			 * Make sure the directory exists...
			 */
			if (!filePath.exists()) {
				filePath.mkdirs();

			}
			/*
			 * Make sure we only have the latest file and clear out the existing
			 * files...
			 */
			else {
				// Emptying the folder first leaves only the newest upload for this question.
				File[] loadedFile = filePath.listFiles();
				for (int i = 0; i < loadedFile.length; i++) {
					loadedFile[i].delete();
				}
			}

			/*
			 * Only bother to check the extensions if the question requires file
			 * types to be enforced.
			 */
			if (enforceFileTypes) {
				// Throws an exception whose message starts with "Please" on the first bad
				// extension. The generic catch turns that into the inline sendError page, not the
				// error page.
				checkFileExtensions(items, (String[]) request.getAttribute("fileTypes"));
			}

			/*
			 * Save the uploaded file
			 */
			String uploadFileName = "";
			String uploadBaseName = "";
			if (!items.isEmpty()) {
				Iterator eachItem = items.iterator();
				while (eachItem.hasNext()) {
					FileItem item = (FileItem) eachItem.next();
					// Keeps only the text after the last backslash, so a browser-sent
					// "C:\docs\report.pdf" becomes "report.pdf". A name with no backslash is kept
					// whole, because lastIndexOf gives -1 and the substring starts at 0.
					String fileName = item.getName().substring(
							  item.getName().lastIndexOf("\\") + 1,
							  item.getName().length());
					uploadBaseName = fileName;

					//Get the file extension
					int lastDot = fileName.lastIndexOf(".");
					String ext = "";
					if (lastDot != -1) {
						ext = fileName.substring(lastDot);
					}

					//Make up a new file name.
					fileName = (new Date()).getTime() + ext;

					// After the loop, these hold the names of the last item written, and those are
					// the ones reported to the client.
					uploadFileName = fileName;

					//Make sure the file name isn't too long.
					int maxLength = 255;

					String fullPath = filePath + File.separator + fileName;

					if (fullPath.length() > maxLength) {

						// The name is cut from its front by the overflow count, so the extension
						// survives. For example, a 260-character path gives n = 5 and drops the
						// first five characters of the name.
						int n = fullPath.length() - maxLength;

						if (logger.isDebugEnabled()) {
							logger.debug(loggerID + "Uploaded file '"
									+ fileName
									+ "' is too long by " + n
									+ " characters.  Need to chop the filename.");
						}

						// When the directory part alone is already too long, trimming the name
						// cannot help, so the upload fails with a generic error.
						if (n > fileName.length()) {

							String msg = "UploadFile:: Work directory name is too long to store attachments.";
							if (logger.isDebugEnabled()) {
								logger.debug(loggerID + msg);
							}
							throw new Exception(msg);
						}

						fileName = fileName.substring(n);
					}

					File attachmentFile = new File(filePath, fileName);
					// The stored file is also scheduled for removal when the JVM exits, on top of
					// the periodic cleanup.
					attachmentFile.deleteOnExit();

					item.write(attachmentFile);
				}
			}

			//Worked.  Send the file names back to the client window.
			out.println("<html>");
			out.println("<head>");
			out.println("<title>File Uploaded</title>");
			out.println("<script>");
			out.println("var fileLoader=window.opener.KD.utils.FileLoader;");
			out.println("var actions=window.opener.KD.utils.Action;");
			// Both names pass through escapeJavaScript because they are placed inside
			// double-quoted string literals in the script run by the opener window.
			out.println("fileLoader.questionObj.value = \"" + escapeJavaScript(uploadBaseName) + "\";" );
			out.println("fileLoader.questionObj.setAttribute('Attachment', \"" + escapeJavaScript(uploadFileName) + "\");");
			out.println("actions._setFileLink(fileLoader.questionObj);");
			out.println("</script>");
			out.println("<script>function setToClose(){setTimeout('window.close()', 1000);}</script>");
			out.println("</head>");
			out.println("<body bgcolor='#FFFFFF' style='font: 14px Arial;' onLoad='setToClose()'>");
			out.println("Your file has successfully been uploaded. ");
			out.println("</body>");
			out.println("</html>");

		} catch (FileUploadBase.SizeLimitExceededException e) {
			try {
				sendError(
								request,
								response,
								questionID,
								"You have attempted to upload a file that exceeds the allowable limit of <b>"
										+ sizeLimit + " kb</b>");
			} catch (Exception e1) {
				sendToErrorPage(e1, request, response, null, parameterMap);
			}
		} catch (Exception e) {

			// Only the extension check's messages start with "Please". These are shown inline, and
			// every other failure goes to the shared error page.
			if (e.getMessage() != null && e.getMessage().startsWith("Please")) {
				try {
					sendError(
									request,
									response, 
									questionID,
									e.getMessage());
				} catch (Exception e1) {
					sendToErrorPage(e1, request, response, null, parameterMap);
				}
			}

			else {				
				sendToErrorPage(e, request, response, null, parameterMap);
			}
		}
	}

	/**
	 * @param origStr -
	 *            String to have characters stripped from.
	 * @return - Returns a string that's file-system-safe.
	 */
	public static String stripCharacters(String origStr) {
		// Each character is copied as is, except the eight listed, which become short letter
		// codes. For example, "a:b|c" becomes "asembpipc".
		String retStr = "";
		for (int i = 0; i < origStr.length(); i++) {
			char test = origStr.charAt(i);
			String newStr = String.valueOf(test);
			switch (test) {
			case '|':
			    newStr = "pip";
			    break;
			case '>':
			        newStr = "gtn";
			        break;
			case '<':
			    newStr = "ltn";
			    break;
			case '\"':
			    newStr = "dbl";
			    break;
			case '?':
            newStr = "qstn";
            break;
			case ':':
			    newStr = "sem";
			    break;
			case '\\':
			    newStr = "fsl";
			    break;
			case '/':
				newStr = "bsl";
				break;
			}
			retStr = retStr + newStr;
		}

		return retStr;
	}

	/*
	 * Makes a value safe to place inside a quoted JavaScript string.
	 */
	private static String escapeJavaScript(String value) {
		// Null passes through unchanged so callers need no check. Escaping backslash first stops
		// the later added backslashes from being doubled, and < and > become \x3C and \x3E so the
		// value cannot close the script tag.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("<", "\\x3C").replace(">", "\\x3E")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private void sendError(HttpServletRequest request, HttpServletResponse response, String questionID, String errorMessage) throws Exception {

		// Any unread remainder of the request body is read through and discarded before the error
		// page is written.
		ServletInputStream in = request.getInputStream();

		//Drain the rest of the upload from the request.
		in.skip(in.available());
		while (in.read() != -1);

		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
		out.println("<title>File Uploaded Error</title>");

		StringBuffer js = new StringBuffer();
		
		js.append("function setFileLink(qstnId){");
		js.append("var link = window.opener.document.getElementById(qstnId + '_link');");
		js.append("if(link){var qstn=link.parentNode;qstn.removeChild(link);");
		js.append("var qstnEl = window.opener.document.getElementById(qstnId);");
		// The field is shown again using its saved display style, or 'inline' when none was saved,
		// after its link element has been removed.
		js.append("if(!qstnEl.originalDisplay || !qstnEl.originalDisplay == ''){");
		js.append("qstnEl.originalDisplay='inline';");
		js.append("}");
		js.append("qstnEl.style.display=qstnEl.originalDisplay;");
		js.append("}");
		js.append("}\n");
		js.append("function clearFile(){");
		// The question element id is "SRVQSTN_" plus the question ID, escaped because it sits
		// inside a single-quoted script string.
		js.append("var questionObj = window.opener.document.getElementById('SRVQSTN_"+ escapeJavaScript(questionID) +"');");
		js.append("questionObj.value='';");
		js.append("setFileLink('SRVQSTN_" + escapeJavaScript(questionID) + "');");
		js.append("}");
		
		out.println("<script>");
		out.println(js.toString());
		out.println("</script>");

		out.println("</head>");
		out
				.println("<body bgcolor='#FFFFFF' style='font: 14px Arial;' onLoad='clearFile()'>");
		out.println("Your upload has failed. ");
		// errorMessage is written as raw HTML; the size message relies on this for its <b> tags.
		out.println(errorMessage);
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Deletes a directory and everything in it.
	 * 
	 * @param directory -
	 *            Directory to delete.
	 * @throws Exception
	 */
	public static void deleteDirectory(File directory) throws Exception {

		// Subdirectories are emptied recursively before they are deleted, and then the directory
		// itself is deleted. A plain file given here falls through to the else branch and is
		// deleted directly.
		File uploadedFiles = new File(directory.getAbsolutePath()
				+ File.separatorChar);

		if (uploadedFiles.exists() && uploadedFiles.isDirectory()) {
			File[] loadedFile = uploadedFiles.listFiles();
			for (int i = 0; i < loadedFile.length; i++) {
				if (loadedFile[i].isDirectory()) {
					deleteDirectory(loadedFile[i]);
				}
				loadedFile[i].delete();
			}

			directory.delete();
		} else {
			directory.delete();
		}
	}

	/**
	 * Cleans up the file upload folder.
	 * 
	 * @throws Exception
	 */
	public static void cleanUpFile(String contextPath) throws Exception {
		//Make sure the cleanup doesn't happen too often.
		Date now = new Date();
		// A sweep runs on the first call, or when more than 8640000 milliseconds have passed since
		// the previous call.
		if (lastCleanup == null
				|| (now.getTime() - lastCleanup.getTime()) > 8640000) {
			File directoryList = new File(contextPath + "work"
					+ File.separatorChar);

			if (directoryList.exists()) {
				File[] directories = directoryList.listFiles();
				for (int i = 0; i < directories.length; i++) {
					//Don't accidentally delete the index.html file or hidden
					//files, i.e., files starting with a dot.
					if (directories[i].getName() != null
							&& (directories[i].getName().equalsIgnoreCase(
									"index.html") || directories[i].getName()
									.startsWith("."))) {
						// index.html and dot-files at the top of work are always kept.
						continue;
					}

					//Always delete the work directory on the first cleanup.
					if (lastCleanup == null) {
						// On the first sweep every other entry is removed regardless of age. Later
						// sweeps remove only entries last modified at least 8640000 milliseconds
						// ago.
						deleteDirectory(directories[i]);
					} else if (directories[i].lastModified() <= now.getTime()
							- 8640000) {
						deleteDirectory(directories[i]);
					}
				}
			}
		}
		// The time is recorded on every call, including calls that skip the sweep, so the interval
		// counts from the most recent call.
		lastCleanup = now;
	}

	/*
	 * Fetches the survey question's validation fields.
	 */
	private String getValidationFields(RemedyHandler remedyHandler, String questionID, HttpServletRequest request) {

		String templateId = "";
		long sizeLimit = 0;
		boolean enforceFileTypes = false;
		String fileTypes[] = null;
		try {
			ArsHelper context = new ArsHelper(remedyHandler.getHelperContext(),
					RemedyHandler.SURVEY_QUESTIONS_FORM);
			SimpleEntry template = null;

			//Construct the qualification
			String qual = "'" + RemedyHandler.INSTANCEID_FIELDID + "'=\"" + questionID.replace("\"", "\"\"") + "\"";
			if (logger.isDebugEnabled()) {
				logger
						.debug(loggerID + "Retrieving template from [" + RemedyHandler.SURVEY_QUESTIONS_FORM + "] using qual [" + qual + "]");
			}

			List entries = context.doGetSimpleEntryList(qual);
			if (logger.isDebugEnabled()) {
				String unit = (entries.size() == 1) ? " entry" : " entries";
				logger.debug(loggerID + "Retrieved " + entries.size() + unit);
			}

			
			// Only the first matching entry is used when several match.
			if (entries != null && entries.size() > 0) {
				template = (SimpleEntry) entries.get(0);
			}

			if (template != null) {

				String tempVal = "";
				tempVal = template.getEntryFieldValue("700002390");
				if (tempVal != null && tempVal.trim().length() > 0) {
					// File types are enforced only when this field equals "Enforce", ignoring
					// case.
					if (tempVal.equalsIgnoreCase("Enforce"))
						enforceFileTypes = true;
				}
				tempVal = template.getEntryFieldValue("700002350");
				if (tempVal != null && tempVal.trim().length() > 0) {
					try {
						// A value that does not parse leaves the limit at 0, which processRequest
						// treats as no limit.
						sizeLimit = Long.parseLong(tempVal);
					} catch (Exception ignore) {
					}
				}
				if (enforceFileTypes) {
					tempVal = template.getEntryFieldValue("700002360");
					if (tempVal != null && tempVal.trim().length() > 0) {
						// The list is split on dots and each part trimmed, so ".pdf. doc" gives
						// {"pdf", "doc"}.
						StringTokenizer st = new StringTokenizer(tempVal, ".");
						if (st.countTokens() > 0) {
							fileTypes = new String[st.countTokens()];
							int i = 0;
							while (st.hasMoreTokens()) {
								fileTypes[i++] = st.nextToken().trim();
							}
						}
					}
				}
				
				//Get the template id
				templateId = template.getEntryFieldValue("700000850"); 
			}

		} catch (Exception ex) {
			// Any lookup failure is only printed. The defaults below are still published, and the
			// returned template ID stays as initialized unless an entry was read.
			ex.printStackTrace();
		}
		request.setAttribute("enforceFileTypes", enforceFileTypes);
		request.setAttribute("sizeLimit", sizeLimit);
		request.setAttribute("fileTypes", fileTypes);
		
		if(logger.isDebugEnabled()) {
			logger.debug(loggerID + "Template Id is " + templateId);
		}
		
		return templateId;
	}

	/**
	 * Iterates over the FileItems from an uploaded file and verifies that their
	 * extentions are allowed.
	 * 
	 * @param items -
	 *            A List of FileItems
	 * @throws Exception
	 *             If at least one FileItem has an extension that's not allowed.
	 */
	private void checkFileExtensions(List items, String fileTypes[]) throws Exception {

		if (!items.isEmpty()) {
			Iterator eachItem = items.iterator();
			while (eachItem.hasNext()) {
				FileItem item = (FileItem) eachItem.next();
				// The extension is everything after the last dot, compared without case. A name
				// with no dot is compared whole.
				String fileExt = item.getName().substring(
						item.getName().lastIndexOf(".") + 1,
						item.getName().length());
				
				boolean extOK = false;
				for (int i = 0; i < fileTypes.length; i++) {
					if (fileExt.equalsIgnoreCase(fileTypes[i])) {
						extOK = true;
						break;
					}
				}
				if (!extOK) {
					StringBuffer errorMsg = new StringBuffer(
							"Please only upload files with the following extentions :\n");
					for (int i = 0; i < fileTypes.length; i++) {
						errorMsg.append(".");
						errorMsg.append(fileTypes[i]);
						errorMsg.append("\n");
					}

					// The message must keep its "Please" prefix, because processRequest uses that
					// prefix to show it inline.
					throw new Exception(errorMsg.toString());
				}
			}
		}
	}
}
