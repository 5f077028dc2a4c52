/*
 * Static helpers for a survey web application that runs against an AR System server.
 * loadSurveyProperties(ServletConfig) has to run first: it derives the deployment path and context
 * name from the servlet context and stores them in public static fields. It also builds the
 * properties path that the no-argument loader hands to RemedyHandler. The other methods rebuild
 * request URLs and caller addresses, and escape text for regex, HTML, XML and search
 * qualifications. They also put request values into <FLD> markers, convert time-zone offsets and
 * date patterns, check AR admin rights, and remove temp files.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.Field;
import com.remedy.arsys.api.FieldCriteria;
import com.remedy.arsys.api.FieldFactory;
import com.remedy.arsys.api.FieldID;
import com.remedy.arsys.api.FieldKey;
import com.remedy.arsys.api.NameID;
import com.remedy.arsys.api.VerifyUserCriteria;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;

public class SurveyUtilities {

	/**
	 * Appended to the encryption seed in determinePassword to form the DESede key string passed to
	 * StringEncrypter.
	 */
	public static final String ENCRYPTION_SALT = "ENCRYPTION_SALT_PLACEHOLDER"; //Magic key used to generate encrypted properties
	private static final String PROPERTIES_FILE_NAME = "ksrconfig.properties";
	/**
	 * This field and the next two stay empty until loadSurveyProperties(ServletConfig) sets them
	 * from the servlet context.
	 */
	public static String CONTEXT_BASE_PATH = "";
	public static String CONTEXT_BASE_NAME = "";
	public static String PROPERTIES_FILE_PATH = "";
	/**
	 * Full path of the properties file; the no-argument loadSurveyProperties reads it, so it must
	 * be set first.
	 */
	private static String propFile = "";
	/**
	 * When a <FLD> marker names this keyword (in any case), substituteFormValues reads the
	 * timeCriteria request parameter instead of the named one.
	 */
	private static String timeCriteriaIdentifier = "keywordTimeCriteria";
	private static String xForwardedForHeader = "x-forwarded-for";

	/**
	 * Sets the path fields before delegating, because the no-argument overload only reads propFile
	 * and never computes it.
	 */
	public static void loadSurveyProperties(ServletConfig config) throws Exception {
		//Locate the properties file under the web application's WEB-INF directory
		CONTEXT_BASE_PATH = getContextBasePath(config.getServletContext());
		CONTEXT_BASE_NAME = getContextName(config.getServletContext());
		// For example, a base path of "/srv/webapps/kinetic/" gives
		// "/srv/webapps/kinetic/WEB-INF/" here and ".../WEB-INF/ksrconfig.properties" for
		// propFile.
		PROPERTIES_FILE_PATH = CONTEXT_BASE_PATH + "WEB-INF" + File.separatorChar;
		propFile = PROPERTIES_FILE_PATH + PROPERTIES_FILE_NAME;
        SurveyUtilities.loadSurveyProperties();

	}

	/**
	 * The finally block resets the default pages even when loading throws, while setDefaults runs
	 * only after a successful load; the method either returns true or throws.
	 */
	public static boolean loadSurveyProperties() throws Exception {
		try {
	        RemedyHandler.loadProperties(propFile);
		} finally {
			//Reset the default pages used to display messages and pages
			KineticSurvlet.defaultMessagePage = "/surveyMessage.jsp";
			KineticSurvlet.defaultRedirectTo = "/displayPage.jsp";
		}

		RemedyHandler.setDefaults();
		return true;
	}

	/**
	 * The value "TRUE" in any letter case turns on decryption with the key seed plus salt. A
	 * failed decryption is logged and yields an empty string, because newPwd keeps its initial
	 * value. With encryption off, pwd must be non-null, since the NULL check calls equals on it.
	 */
	public static String determinePassword(String pwd, String useEncryption, String encryptionSeed, String whichPwd) {
		String newPwd = "";

		if (useEncryption != null && useEncryption.toUpperCase().equals("TRUE")){
			try {
				//Decrypt the password
				StringEncrypter encrypter = new StringEncrypter("DESede", encryptionSeed + SurveyUtilities.ENCRYPTION_SALT);
				newPwd = encrypter.decrypt(pwd);
			} catch (StringEncrypter.EncryptionException | IllegalArgumentException ee) {
				// whichPwd is used only to name the property in this log message.
				SurveyLogger.getLogger().info("The Servlet parameter ENCRYPT_PASSWORD has been set to TRUE. However the " + whichPwd + " property does not contain an encrypted value.");
			}

		} else {
			newPwd = pwd;
		}
        //Replace the "NULL" placeholder value with an empty string
        if (newPwd.equals("NULL")) {
            newPwd = "";
        }

		return newPwd;
	}

    private static boolean isDefaultPort(HttpServletRequest request) {
        // The scheme comparison is case-sensitive; the port is left out of rebuilt URLs only for
        // http on 80 and https on 443.
        if ((request.getScheme().equals("http") && request.getServerPort() == 80) || (request.getScheme().equals("https") && request.getServerPort() == 443)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the URL of the request.  When entireURL is false, the scheme, host, port and context path
     * are left out and only the servlet path, path info and query string are returned.
     */
    public static String buildOriginalURL(HttpServletRequest request, boolean entireURL) {
        StringBuffer sb = new StringBuffer();
        if (entireURL) {
            sb.append(request.getScheme());
            sb.append("://");
            sb.append(request.getServerName());
            if (!isDefaultPort(request)) {
                sb.append(":");
                sb.append(request.getServerPort());
            }
            sb.append(request.getContextPath());
        }
        sb.append(request.getServletPath());
        if (request.getPathInfo() != null) {
            sb.append(request.getPathInfo());
        }
        if (request.getQueryString() != null) {
            sb.append("?");
            sb.append(request.getQueryString());
        }
        return sb.toString();
    }

    public static String buildOriginalURL(HttpServletRequest request) {
        return buildOriginalURL(request, true);
    }

	/**
	 * Builds the message from the stack trace text. If that text mentions "arsys" anywhere, only
	 * e.toString() is kept; otherwise the message is put in front of the trace. A null message is
	 * prepended as the text "null".
	 */
	public static String reportError(Exception e, boolean truncateMessage) {
		String excMsg = "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
        excMsg = sw.toString();

        //For AR System exceptions, use only the exception's own description instead of the stack trace
        if (excMsg.indexOf("arsys") > -1) {
            excMsg = e.toString();
        } else {
            excMsg = e.getMessage() + excMsg;
        }

        // The exception is written before truncation, so the stored record keeps the full text
        // even when the caller gets a shortened one.
        if (RemedyHandler.EXCEPTION_FORM != null) {
            RemedyHandler.writeExceptionToRemedy(excMsg, "KineticRecordCreator");
        }

        if (truncateMessage) {
            // A 300-character message becomes its first 252 characters plus "...", which makes 255
            // in total.
            if (excMsg != null && excMsg.length() > 255) {
                excMsg = excMsg.substring(0, 252)+"...";
            }
        }
		return excMsg;
	}

	/*
	 * Get a Field object using the schema name and field id
	 */
	public static Field getARField(String schemaName, String fieldId, ARServerUser context) throws ARException {
		FieldFactory fFactory = FieldFactory.getFactory();
        // fieldId must be a decimal number; anything else throws NumberFormatException before the
        // server is contacted.
        FieldKey fKey = new FieldKey(new NameID(schemaName), new FieldID(Long.parseLong(fieldId)));
    	FieldCriteria fCriteria = new FieldCriteria();
    	fCriteria.setRetrieveAll(true);

    	return fFactory.findByKey(context, fKey, fCriteria);
	}

	/**
	 * verifyUser must run with ADMIN_FLAG requested before getAdminFlag is read. A null context or
	 * an ARException both give false, so callers can't tell a failure from a non-admin user.
	 */
	public static boolean isAdminUser(ARServerUser context) {
        boolean isAdmin = false;
        if (context != null) {
            VerifyUserCriteria vuc = new VerifyUserCriteria();
            vuc.setPropertiesToRetrieve(VerifyUserCriteria.ADMIN_FLAG);
            try {
               context.verifyUser(vuc);
                isAdmin = context.getAdminFlag();
            } catch (ARException are) {
            }
        }
		return isAdmin;
	}

    public static boolean isAdminUser(HelperContext hc) {
        if (hc != null) {
            // Unwraps the helper's ARServerUser; a null helper counts as non-admin.
            return isAdminUser(hc.getContext());
        } else {
            return false;
        }
    }

	/**
	 * Each '$' becomes "\$", so "a$b" turns into "a\$b", the form a java.util.regex replacement
	 * string needs for a literal dollar; val must be non-null.
	 */
	public static String escapeDollarSigns(String val){
		char[] chars = val.toCharArray();
		StringBuffer ret = new StringBuffer();
		for (int i=0;i<chars.length;i++){
			if (chars[i] == '$'){
				ret.append("\\$");
			} else ret.append(chars[i]);
		}
		return ret.toString();
	}

	//Returns the absolute path of the web application's deployment directory
	public static String getContextBasePath(ServletContext context) {

		File baseFile = null;
		String contextBasePath = "";
		// If getRealPath fails or returns null, the File constructor throws, the error is logged,
		// and the empty result makes PROPERTIES_FILE_PATH the relative "WEB-INF/".
		try {
			  baseFile = new File(context.getRealPath("/") );
			  contextBasePath = baseFile.getAbsolutePath() + File.separatorChar;
		} catch (Exception e) {
			SurveyLogger.getLogger().info("Could not locate the absolute path for the Kinetic SR application.");
		}
		return contextBasePath;
	}

    /**
     * Takes the last segment of the root resource's URL path: "/srv/webapps/kinetic/" splits
     * (trailing empty strings dropped) to give "kinetic", so the result is "/kinetic/". Any
     * failure, such as a null resource, falls back to "/kinetic/".
     */
    public static String getContextName(ServletContext context) {
        String contextName = "";
        try {
            URL base = context.getResource("/");
            String path = base.getPath();
            String parts[] = path.split("/");
            contextName = "/" + parts[parts.length-1] + "/";
        } catch (Exception e) {
            contextName = "/kinetic/";
        }
        return contextName;
    }

	public static SimpleDateFormat getDateFormatFromString(String theDate) {
		boolean worked = false;
		 // The patterns are tried in order and the first that parses wins; parse needs only a
		 // leading match, so longer patterns come first. "14:30" fails every pattern down to
		 // "HH:mm".
		 String[] sdfs = {"hh:mm:ss a z", "HH:mm:ss z", "hh:mm:ss a", "HH:mm:ss", "hh:mm a z", "hh:mm a", "HH:mm z", "HH:mm", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd hh:mm:ss a z", "yyyy-MM-dd hh:mm:ss a", "yyyy-MM-dd hh:mm a", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd hh:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		 SimpleDateFormat sdf = new SimpleDateFormat();

		 for (int i = 0; i < sdfs.length; i++){
		     try
		     {
		         sdf.applyPattern(sdfs[i]);
		         sdf.parse(theDate);
		         worked = true;
		     }
		     catch (ParseException pe)
		     {
		     }

		     if (worked) {
		    	 return sdf;
		     }
		 }
		 // If no pattern parses, the formatter is returned with the last pattern tried,
		 // "yyyy-MM-dd", still applied.
		 return sdf;
	}

    public static String encodeRegChars(String value) {

        // Each listed character gets a backslash in front so it is matched literally, e.g. "a(b)"
        // becomes "a\(b\)"; all other characters are copied as they are.
        StringBuffer retVal = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '(') {
                retVal.append("\\(");
            } else if (ch == '\\') {
                retVal.append("\\\\");
            } else if (ch == ')') {
                retVal.append("\\)");
            } else if (ch == '[') {
                retVal.append("\\[");
            } else if (ch == ']') {
                retVal.append("\\]");
            } else if (ch == ';') {
                retVal.append("\\;");
            } else if (ch == '$') {
                retVal.append("\\$");
            } else if (ch == '^') {
                retVal.append("\\^");
            } else if (ch == '-') {
                retVal.append("\\-");
            } else if (ch == '&') {
                retVal.append("\\&");
            } else if (ch == '{') {
                retVal.append("\\{");
            } else if (ch == '}') {
                retVal.append("\\}");
            } else if (ch == '?') {
                retVal.append("\\?");
            } else if (ch == '*') {
                retVal.append("\\*");
            } else if (ch == '+') {
                retVal.append("\\+");
            } else if (ch == '@') {
                retVal.append("\\@");
            } else {
                retVal.append(ch);
            }
        }
        return retVal.toString();
    }

	public static String fixForHTML(String inText) throws Exception {
		// The text is converted one character at a time, so an '&' added by an earlier entity is
		// never escaped twice: "<a & b>" becomes "&lt;a &amp; b&gt;".
		StringBuffer retVal = new StringBuffer();
		for (int i = 0; i < inText.length(); i++) {
			char ch = inText.charAt(i);
			if (ch == '<') {
				retVal.append("&lt;");
			} else if (ch == '>') {
				retVal.append("&gt;");
			} else if (ch == '"') {
				retVal.append("&quot;");
			} else if (ch == '\'') {
				retVal.append("&#039;");
			} else if (ch == '\\') {
				retVal.append("&#092;");
			} else if (ch == '&') {
				retVal.append("&amp;");
			} else {
				retVal.append(ch);
			}
		}
		return retVal.toString();
	}

	/**
	 * Markers take the form <FLD>...;name...</FLD> and each must have a closing tag and a ';'. For
	 * example, "<FLD>Status;status</FLD>" with the parameter status=Open becomes "Open". Only the
	 * first value of a multi-valued parameter is used, and every value is passed through
	 * sanitizeParam.
	 */
	public static String substituteFormValues(String qualification, Map parameterMap) {
		StringBuffer qualTemp = new StringBuffer(qualification);
		int beginTag, endTag;
		//Replace each Form Field marker with the form data from the request
		while (qualTemp.indexOf("<FLD>") >= 0) {
			beginTag = qualTemp.indexOf("<FLD>");
			endTag = qualTemp.indexOf("</FLD>");
			// The substring starts at "<FLD>", so element 0 holds the tag plus any text before the
			// first ';', and element 1 is the parameter name.
			String paramName = qualTemp.substring(beginTag, endTag).split(";")[1];
			String val = "";
			if (paramName.equalsIgnoreCase(timeCriteriaIdentifier) && parameterMap.get("timeCriteria") != null) {
				String timeCriteria = ((String[])parameterMap.get("timeCriteria"))[0];
				val = translateTimeCriteria(timeCriteria);
			} else {
				String[] paramValue = (String[])parameterMap.get(paramName);
                //A missing form value is replaced with an empty string instead of throwing an exception.
                if (paramValue != null) {
				    val = paramValue[0];
                }
			}
			String goodParam = SurveyUtilities.sanitizeParam(val);
			// Adding 6 covers the length of "</FLD>", so the whole marker is removed and the loop
			// moves on to the next one.
			qualTemp.replace(beginTag, endTag + 6, goodParam);
		}
		return qualTemp.toString();

	}

	/**
	 * Gives the start of the named period as "MMM dd, yyyy". Only 24Hours adds the time of day.
	 * today and any unrecognised keyword give the current date, and thisMonth and thisYear move
	 * back to the first day of the month or of the year.
	 */
	public static String translateTimeCriteria(String criteria) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

		if (criteria.equalsIgnoreCase("today")) {
			;//Do nothing cal is created to current date
		} else if (criteria.equalsIgnoreCase("24Hours")) {
			sdf.applyPattern("MMM dd, yyyy HH:mm:ss");
			cal.add(Calendar.HOUR, -24);
		} else if (criteria.equalsIgnoreCase("7Days")) {
			cal.add(Calendar.DAY_OF_MONTH, -7);
		} else if (criteria.equalsIgnoreCase("thisMonth")) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		} else if (criteria.equalsIgnoreCase("30Days")) {
			cal.add(Calendar.DAY_OF_MONTH, -30);
		} else if (criteria.equalsIgnoreCase("thisYear") || criteria.equalsIgnoreCase("thisYear")) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		} else if (criteria.equalsIgnoreCase("365Days")) {
			cal.add(Calendar.DAY_OF_MONTH, -365);
		}
		return sdf.format(cal.getTime());
	}

	/*
	 * Strip quote characters from a value before it is placed into a qualification
	 */
	public static String sanitizeParam(String parameterValue) {
		// For example, a"b''c becomes abc: double quotes are removed first, then each pair of
		// single quotes.
		String goodParam = "";
		//Prevent quotes to end the search qualifier and inject their own qualifier
		goodParam = parameterValue.replaceAll("\"", "");
		//Remove doubled single quotes
		goodParam = goodParam.replaceAll("''", "");

		return goodParam;
	}

	public static String encodeXMLContent(String content) { 
		// These two methods delegate to commons-lang3 to turn XML special characters into entities
		// and back.
		return StringEscapeUtils.escapeXml(content);
    } 
       
	 public static String decodeXMLContent(String content) { 
		return StringEscapeUtils.unescapeXml(content);
    } 

	private static String getTempDir() {
	   // A trailing separator is added when it is missing, and a blank separator falls back to
	   // "/", so callers can append file names directly.
	   StringBuffer temp = new StringBuffer(System.getProperty("java.io.tmpdir"));
	   String fileSep = System.getProperty("file.separator");
	   if(fileSep.trim().length() == 0 )
		fileSep = "/";

	  if(!temp.toString().endsWith(fileSep))
		temp.append(fileSep);

	  return temp.toString();
	}

	/**
	 * Directories are skipped. File.delete reports failure by returning false, which is not
	 * checked, so only thrown exceptions such as SecurityException reach the catch block.
	 */
	public static void deleteFile(File file, boolean silent) throws Exception {
		//Don't attempt to delete a directory
		if (file.isDirectory()) {
			return;
		} else {
			try {
				file.delete();
			} catch(Exception e) {
				if(!silent)
					throw new Exception(e);
			}
		}
	}

	/**
	 * "+05:30" gives 330 and "-08:00" gives -480. The first character is always skipped as a sign,
	 * so "05:30" gives 5*60+30=330. Text without exactly one ':' gives 0, and non-numeric parts
	 * throw NumberFormatException.
	 */
	public static int tzOffsetMinutes(String tzOffset) {
		int offsetMinutes = 0;
		String[] tzParts = tzOffset.split(":");
		if (tzParts.length != 2) {
			return 0;
		}

		int multiplier = 1;
		if (tzParts[0].substring(0,1).equals("-")) {
			multiplier = -1;
		}
		int hr = Integer.parseInt(tzParts[0].substring(1));
		int mn = Integer.parseInt(tzParts[1]);
		offsetMinutes = (hr * 60) + mn;
		return offsetMinutes * multiplier;
	}

	/**
	 * Positive minutes get "-", zero or negative get "+": 330 gives "-05:30" and -90 gives
	 * "+01:30", because both parts pass through Math.abs.
	 */
	public static String formatTzOffset(int offsetMinutes) {
		String sign = "-";
		if (offsetMinutes <= 0) {
			sign = "+";
		}
		String hr = SurveyUtilities.padZeros(Math.abs(offsetMinutes / 60), 2);
		String mn = SurveyUtilities.padZeros(Math.abs(offsetMinutes % 60), 2);

		return sign + hr + ":" + mn;
	}

	/**
	 * Left-pads with zeros up to digits characters, so 7 with 2 gives "07"; longer values are
	 * returned unchanged.
	 */
	public static String padZeros(int val, int digits) {
		String pad = "";
		String str = String.valueOf(val);
		if (digits > str.length()) {
			for (int i = 0; i < digits - str.length(); i++) {
				pad = pad + "0";
			}
		}
		return pad + str;
	}


	/**
	 * Silently deletes every plain file in the JVM temp directory whose name contains ".tmp"
	 * anywhere, not only as a suffix.
	 */
	public static void cleanUpJRubyTemp() throws Exception {
		File directoryList = new File(getTempDir());

	   if ( directoryList.exists() ) {
		File files[] = directoryList.listFiles();

		for(int i = 0; i < files.length; i++) {
		    if(!files[i].isDirectory()) {
          		if ((files[i].getName() != null) && (files[i].getName().indexOf(".tmp") != -1)) {
          			deleteFile(files[i], true);
          		}
          	}
        }
      }
   }

	//Returns the caller's address: the remote address, overridden by the x-forwarded-for header
	//when present, and finally by the callerID request parameter when present.
	public static String getRemoteAddr(HttpServletRequest request) {
		// The header value is returned whole, including any comma-separated list it holds, and the
		// callerID parameter takes precedence over both.
		String ipCallerID = request.getRemoteAddr();
		if (request.getHeader(xForwardedForHeader) != null) {
			ipCallerID = request.getHeader(xForwardedForHeader); //Read this value from load balancer
		}
		if (request.getParameter(ParameterHandler.CALLERID_PARAM) != null) {
			ipCallerID = request.getParameter(ParameterHandler.CALLERID_PARAM);
		}
		return ipCallerID;
	}

	/**
	 * Uses the first query parameter's name and value, e.g. "Page?srv=ABC" gives srv and ABC, to
	 * find the catalog, then looks up the "Force Password Change" template in it. Lookup errors
	 * are ignored, and any missing step returns null.
	 */
	public static String lookupForcePasswordChangeTemplate(String url) {
		String page = url;
		String params = null;
		String catalogId = null;
		String[] pageParts = null;
		String[] paramParts = null;
		String forcePasswordTemplateName = "Force Password Change";
		String forcePasswordTemplateId = null;

		//Grab the URL after the ? and then split out into the parts before and after the =.  This should be the catalog fieldId and value.
		if (page != null) {
			pageParts = page.split("\\?");
			if (pageParts.length > 1) {
				params = pageParts[1];
				paramParts = params.split("=");
			}

			if (paramParts != null && paramParts.length > 1) {
				try {
					catalogId = RemedyHandler.findCatalogIdFromTemplate(paramParts[0], paramParts[1]);
				} catch (Exception e) {}
			}

			if (catalogId != null) {
				try {
					forcePasswordTemplateId = RemedyHandler.findCatalogTemplateByName(catalogId, forcePasswordTemplateName);
				} catch (Exception e) {}
			}
		}

		return forcePasswordTemplateId;
	}

	/**
	 * Cuts the UTF-8 encoding to at most limit bytes without splitting a character. "aé" is 61 C3
	 * A9, so with limit 2 the byte at index 2 is a continuation byte and the cut moves back to 1,
	 * giving "a". A null input, a limit of zero or less, or text that already fits is returned
	 * unchanged.
	 */
	public static String truncateBytes(String input, int limit) {
		String output = null;
		if (input != null && limit > 0) {
			byte[] bytes = null;
			try {
				bytes = input.getBytes("UTF-8");
			} catch (UnsupportedEncodingException uee) {
				bytes = input.getBytes();
			}

			if (bytes.length > limit) {
				while ((bytes[limit] & 0xC0) == 0x80) limit--; // cut before a character, not inside it
				byte[] limitedBytes = new byte[limit];
				System.arraycopy(bytes, 0, limitedBytes, 0, limit);
				try {
					output = new String(limitedBytes, "UTF-8");
				} catch (UnsupportedEncodingException uee) {
					output = new String(limitedBytes);
				}
			}
		}

		if (output == null) {
			output = input;
		}

		return output;
	}




}
