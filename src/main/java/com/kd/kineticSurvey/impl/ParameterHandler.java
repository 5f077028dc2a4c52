package com.kd.kineticSurvey.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ParameterHandler
{
	public static String CALLERID_PARAM	          			= "ani";
	public static String SURVEYINSTANCEID_PARAM	    		= "srv";
	public static String SURVEYREQUESTID_PARAM      		= "srvReqID";
	public static String SURVEYNAME_PARAM	    	  			= "name";
	public static String CUSTOMERSURVEY_INSTANCEID_PARAM = "csrv";
	public static String CUSTOMERSURVEY_REQUESTID_PARAM  = "csrvReqID";
	public static String USER_PARAM                      = "usr";
	public static String PWD_PARAM                       = "pwd";
	public static String QUERY_STRING_PARAM	  				= "queryString";
	public static String REDIRECT_PARAM	      				= "redirect";
	public static String SERVER_PARAM	 	      				= "server";
	public static String DT_LOCAL_PARAM	  					   = "local_"; 
	public static String DT_MONTH_PARAM	  					   = "month_"; 
	public static String DT_YEAR_PARAM	  					   = "year_"; 
	public static String DT_DAY_PARAM	  					   = "day_"; 
	public static String DT_HOUR_PARAM	  					   = "hour_"; 
	public static String DT_MIN_PARAM	  					   = "min_"; 
	public static String DT_AMPM_PARAM	  					   = "ampm_";
	
	/**
	* Returns a string that can be used as the "redirect" url for a survey page submittal.
	* It expects that the request that was passed to it had the customerSurveyInstanceID
	* set as "csrv" and possibly some custom parameters as well, so it will generate
	* a redirect to DisplayPage and pass on all the parameters which were not previously
	* handled by the servlet.
	*
	* @param csrv
	* @param customQueryParameters A Map with key=parameter name and value = List of parameter values.
	*                              Keys and Values must be URL-encoded.
	*/
	public static String buildDisplayPageRedirectionUrl(String csrv, Map<String, List<String>> customQueryParameters) throws UnsupportedEncodingException
	{
		StringBuilder urlBuilder = new StringBuilder();

		// Only csrv is encoded here; names and values from the map are appended as given, so they
		// must already be encoded to avoid double encoding.
		urlBuilder.append("DisplayPage?csrv=").append(URLEncoder.encode(csrv, "UTF-8"));

		for(String name: customQueryParameters.keySet())
		{
			for(String value: customQueryParameters.get(name))
			{
				// A null value gives a bare name with no "=", as in "&novalue", while an empty
				// string gives "novalue=".
				urlBuilder.append("&").append(name);

				if(value != null)
				{
					urlBuilder.append("=").append(value);
				}
			}
		}

		return urlBuilder.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static boolean isATargetedSurvey(Map parameterMap)
	{
			boolean isTargetedSurvey = false;
			
			// get parameters
			String[] csrv 			 = (String[])parameterMap.get(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);
			// A key whose array is empty would throw at [0]; servlet parameter maps give at least
			// one value per key.
			String[] reqId 		     = (String[])parameterMap.get(ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM);
				
			// Only the first value of each parameter is checked; either one being non-empty is
			// enough.
			if (
						(csrv != null && csrv[0].length() > 0) ||
						(reqId != null && reqId[0].length() > 0) 
				)		
				isTargetedSurvey = true;
	
		return isTargetedSurvey;
	}
	
	/**
	* Returns true if the passed in key matches one of the reserved parameter names used in the
	* Kinetic Survey infrastructure
	*
	* @param key	The String key to check
	*/
	public static boolean isReservedParameter(String key)
	{
		// Only the two survey instance parameters are dropped from query strings; every other
		// name, system ones included, is kept.
		return (
			        key.equals(CUSTOMERSURVEY_INSTANCEID_PARAM) ||
					key.equals(SURVEYINSTANCEID_PARAM)	
					);
	}
	
    /**
    * Returns true if the passed in key matches one of the parameter names handled
    * as part of Kinetic Survey
    *
    * @param key	The String key to check
    */
   public static boolean isSystemParameter(String key)
   {
   		return (
			        key.equals(CALLERID_PARAM) ||
   					key.equals(CUSTOMERSURVEY_INSTANCEID_PARAM) ||
   					key.equals(CUSTOMERSURVEY_REQUESTID_PARAM) ||
   					key.equals(PWD_PARAM) ||
   					key.equals(QUERY_STRING_PARAM) ||
   					key.equals(REDIRECT_PARAM) ||
   					key.equals(SURVEYINSTANCEID_PARAM) ||
   					key.equals(SURVEYREQUESTID_PARAM) ||
   					key.equals(USER_PARAM) ||
   					key.equals("templateID") ||
   					key.equals("sessionID") ||
   					key.equals("surveyRequestID") ||
   					key.equals("pageID") ||
   					key.indexOf("SRVQSTN_") != -1   || /* question parameters may carry a prefix */ 
   					key.startsWith(DT_LOCAL_PARAM) ||
   					key.startsWith(DT_MONTH_PARAM) ||
   					key.startsWith(DT_YEAR_PARAM) ||
   					key.startsWith(DT_DAY_PARAM) ||
   					key.startsWith(DT_HOUR_PARAM) ||
   					key.startsWith(DT_MIN_PARAM) ||
   					key.startsWith(DT_AMPM_PARAM)
   				);
   }
    /**
    * Returns a Map of any custom parameters.  These parameters are necessary to carry on to
    * screens (i.e. redirects), business rules (canned business rules) and some filters, but Kinetic
    * Survey has no need to handle them otherwise.  An empty map is returned if there are no
    * custom parameters.
    *
    * @param parameterMap The parameterMap (from either the servlet request or the queryString)
    */
	@SuppressWarnings("unchecked")
	public static Map<String,List<String>> getCustomParameters(Map<String,String[]> parameterMap) throws UnsupportedEncodingException
	{
		// LinkedHashMap keeps the request's key order, so the redirect URL lists parameters in
		// that order.
		Map<String,List<String>> result = new LinkedHashMap<String, List<String>>();

        	for(String key: parameterMap.keySet())
			{
			  if(!isSystemParameter(key))
			  {
				  List<String> values = result.get(URLEncoder.encode(key, "UTF-8"));
				  if(values == null)
				  {
					  values = new ArrayList<String>();
					  result.put(URLEncoder.encode(key, "UTF-8"), values);
				  }
				  
				  // Names and values come from the servlet request already decoded, so they are
				  // encoded here once to match what buildDisplayPageRedirectionUrl expects.
				  for(String value: parameterMap.get(key))
				  {	
					  // encode them in a URL-friendly way. 		
					 values.add(URLEncoder.encode(value, "UTF-8"));
				  }
			  }
			}


   		return result;
   }
    /**
    * UTIL:
    *
    * Returns a Map of any custom parameters in a query string.
    *
    * @param queryString
    */

    public static Map<String,List<String>> getCustomQueryParameters(String queryString)
    {
    	Map<String,List<String>> result = new LinkedHashMap<String, List<String>>();
    	if(queryString != null && !"".equals(queryString.trim()))                        
    	{
    		// XML entities are decoded before splitting, so an encoded "&amp;" still acts as a
    		// separator; values are otherwise left as given.
    		String[] parameters = SurveyUtilities.decodeXMLContent(queryString).split("&");  /* split out parameters */
    		for(String parameter: parameters)
    		{
    			// The limit of 2 keeps any further "=" in the value, so "query=1==1" gives key
    			// query and value "1==1".
    			String[] tuple = parameter.split("=", 2);  /* grab the key/value pair */
    			// An empty piece, as from "&" or a trailing "&", becomes an empty key; it is kept,
    			// so the output has a stray "&".
    			if(!isReservedParameter(tuple[0]))
    			{
    				List<String> values = result.get(tuple[0]);
    				if(values == null)
    				{
    					values = new ArrayList<String>();
    					result.put(tuple[0], values);
    				}
    				if(tuple.length == 2)
    				{
    					/* put in the encoded value.  The buildDisplayPageRedirectionUrl will not
    					   double encode, which is what we want (in case we get % or & and not a
    					   parameter */
    					values.add(tuple[1]);
				}
				else
				{
					// A null records a name with no "=", which buildDisplayPageRedirectionUrl
					// writes as a bare name.
					values.add(null);
				}

			}
		}
	}

	return result;
    }
    

    /* TEST CODE: */
    public static void main(String args[]) throws Exception
    {
    	testBuildDisplayPageRedirectionUrl();
    }
    @SuppressWarnings("unchecked")
    public static void testBuildDisplayPageRedirectionUrl() throws Exception
    {
    	Map<String,String> tests = new LinkedHashMap<String,String>();

    	tests.put(null, "DisplayPage?csrv=CSRV");
    	tests.put("", "DisplayPage?csrv=CSRV");

    	// reserved parameters
    	tests.put("csrv=Fu", "DisplayPage?csrv=CSRV");
    	tests.put("name=Fu", "DisplayPage?csrv=CSRV&name=Fu");
    	tests.put("srv=Fu", "DisplayPage?csrv=CSRV");
    	tests.put("csrv=Fu&name=Fu&srv=Fu", "DisplayPage?csrv=CSRV&name=Fu");

    	// special can't-be-encoded parameters
    	tests.put("name=Fu&debugjs=true", "DisplayPage?csrv=CSRV&name=Fu&debugjs=true");

    	// lots of parameters
        tests.put("1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4", "DisplayPage?csrv=CSRV&1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4");

    	// no values
    	tests.put("novalue", "DisplayPage?csrv=CSRV&novalue");
    	tests.put("novalue=&novalue2=", "DisplayPage?csrv=CSRV&novalue=&novalue2=");


		// need the following encodings to work:
        //   - check the arrays/two-dimensional
		tests.put("name=Fu&param[]=1&param[]=2", "DisplayPage?csrv=CSRV&name=Fu&param[]=1&param[]=2");
		tests.put("we=me%26you", "DisplayPage?csrv=CSRV&we=me%26you");

		// questionable edge cases
		tests.put("query=1==1", "DisplayPage?csrv=CSRV&query=1==1");
		tests.put("&", "DisplayPage?csrv=CSRV");
		tests.put("fu=bar&", "DisplayPage?csrv=CSRV&fu=bar");
		tests.put("fu=bar%26", "DisplayPage?csrv=CSRV&fu=bar%26");
		tests.put("you%26me=us", "DisplayPage?csrv=CSRV&you%26me=us");

		/* tests:
				try encoded, unencoded
				check against expected result
				report differences
		*/
		for(String test: tests.keySet())
		{
			String encodedTest = SurveyUtilities.encodeXMLContent(test);
			String expectedResult = tests.get(test);

			// Each query string is run both as is and XML-encoded; both must give the same URL.
			String actualResult = ParameterHandler.buildDisplayPageRedirectionUrl("CSRV", ParameterHandler.getCustomQueryParameters(test));
			String actualEncodedResult = ParameterHandler.buildDisplayPageRedirectionUrl("CSRV", ParameterHandler.getCustomQueryParameters(encodedTest));

			if(!expectedResult.equals(actualResult) || !expectedResult.equals(actualEncodedResult))
			{
				System.err.println("Failed Test: " + test);
				System.err.println("   Expected: " + expectedResult);
				System.err.println("  Unencoded: " + actualResult);
				System.err.println("    Encoded: " + actualEncodedResult);
			}
		}

     }
}
