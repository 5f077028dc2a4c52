/*
 * Searches the context class loader for a resource, keeps the first copy found inside a jar, and
 * returns that jar URL's path, URL-decoded, with the separator and resource name cut off;
 * getAbsoluteJarPath then drops the first "file:/" from such a path.
 */
package com.kd.kineticSurvey.migration;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

public class JarHelper {
    
    public static String getJarPath(String resource) throws FileNotFoundException {
        URL jar = null;

        try {
        	Enumeration<URL> e
        		= Thread.currentThread().getContextClassLoader().getResources(resource);
        	while (e.hasMoreElements()) {
        		URL element = e.nextElement();

        		// Copies found in plain directories are skipped, so a resource present only
        		// outside jars ends in the not-found exception.
        		if (element.toString().contains("jar:")) {
        			jar = element;
        			break;
        		}
        	}	
        } catch (Exception iException) {
        	throw new FileNotFoundException("Problem accessing the context class loader resources: "+iException.getMessage());        	
        }
        
		if (jar == null) {
			throw new FileNotFoundException("File '" + resource + "' not found.");
		}

		// For a jar URL the path reads like "file:/lib/app.jar!/conf.xml", so removing "conf.xml"
		// plus one separator leaves "file:/lib/app.jar!".
		String resourceString = jar.getPath();
		String path;
		try {
			// Decoding turns escapes such as %20 back into spaces.
			path = URLDecoder.decode(resourceString, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			path = resourceString;
		}
		
		// strip the trailing separator and resource name from the path
		return path.substring(0, path.length() - (resource.length() + 1));
    }


    public static String getAbsoluteJarPath(String resourcePath) {
        return resourcePath.replaceFirst("file:/", "");
    }
}
