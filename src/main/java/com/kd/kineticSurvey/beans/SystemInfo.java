/*
 * Collects host, operating system, Java and runtime details into a sorted map and writes them,
 * along with AR server, connection-pool and application jar details, to the survey logger or
 * standard output. The static print methods each start their block with a separator, a title and
 * another separator, and printSystemInfoEnd writes a closing separator and two blank lines. All
 * output goes through logit, and printSystemInfo builds its entries from a fresh instance's
 * getSystemProperties.
 */
package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;

public class SystemInfo {

	/**
	 * Returns a sorted map of system properties (host, OS, Java, runtime).
	 */
	public SortedMap<String, String> getSystemProperties() {
		// The TreeMap keeps keys in natural String order, so printSystemInfo lists entries
		// alphabetically no matter the insertion order, including the two keys it adds afterwards.
		SortedMap<String,String>fNamesAndValues =  Collections.synchronizedSortedMap(new TreeMap<String,String>());

		fNamesAndValues.put( "Host Info", getHostInfo() );
		fNamesAndValues.put( "Host OS", getHostOS() );
		fNamesAndValues.put( "Java Location", getSystemProperty("java.home") );
		fNamesAndValues.put( "Java Library Path", getSystemProperty("java.library.path") );
		fNamesAndValues.put( "Java Version", getJavaVersion() );

        Runtime rt = Runtime.getRuntime();
        fNamesAndValues.put("Runtime Available Processors", Integer.toString(rt.availableProcessors() ) );
        fNamesAndValues.put("Runtime Max Memory",           toMb( rt.maxMemory() ) );
        // totalMemory is the heap the JVM has currently reserved, which can grow up to maxMemory;
        // both values pass through toMb.
        fNamesAndValues.put("Runtime Min Memory",           toMb( rt.totalMemory() ) );
        
		return fNamesAndValues;

	}

	/**
	 * Returns the empty string only when the lookup throws; a key with no value yields null, which
	 * the StringBuffer callers append as the text null.
	 */
	private String getSystemProperty(String key){
		String result = "";
		try {
		  result = System.getProperty(key);
		}
		catch (Exception e) {
		}
		return result;
	}

	private String getHostOS() {
		StringBuffer result = new StringBuffer();
		result.append(getSystemProperty("os.name"))
		      .append(" ")
		      .append(getSystemProperty("os.version"));
		result.append(" (").append(getSystemProperty("os.arch")).append(")");
		return result.toString();
	}

	private String getHostInfo() {
		StringBuffer result = new StringBuffer();
		result.append(getHostName());
		result.append(" (").append(getHostIP()).append(")");
		return result.toString(); 
	}

	private String getJavaVersion() {
		StringBuffer result = new StringBuffer();

		result.append(getSystemProperty("java.runtime.name"));
		result.append(" (").append(getSystemProperty("java.runtime.version")).append(")");
		return result.toString();
	}

	/**
	 * Falls back to a fixed text when the local host cannot be resolved, so getHostInfo always has
	 * an address part.
	 */
	private String getHostIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e) {
			return "Unknown IP";
		}
	}

	/**
	 * Falls back to a fixed text when the local host cannot be resolved, so getHostInfo always has
	 * a name part.
	 */
	private String getHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (Exception e) {
			return "Unknown Hostname";
		}
	}

	/**
	 * Integer division truncates: 1610612736 bytes gives 1536 MB, and anything under 1048576 bytes
	 * gives 0 MB.
	 */
	private String toMb (long bytes) {
	  return Long.toString( bytes / (1024 * 1024) ) + " MB";
	}

	public static void printConnectionPooling() {
        logit("==============================================");
        logit("AR Server Connection Pooling:");
        logit("==============================================");
        
		// Pooling is inferred from the simple class name of the proxy manager instance, so any
		// other implementation class is reported as Disabled.
		boolean proxyPooling = 
			com.remedy.arsys.api.ProxyManager.getProxyManager().getClass().getSimpleName().equals("PoolingProxyManager");
		StringBuffer msg = new StringBuffer("");
		msg.append("    Connection Pooling: ").append(proxyPooling ? "Enabled" : "Disabled");
		msg.append("   -  Max Connections: ").append(RemedyHandler.API_CONNECTION_LIMIT);
		logit(msg.toString());
		
		com.remedy.arsys.api.ProxyManager.PoolInfo poolInfo[] = com.remedy.arsys.api.ProxyManager.getPoolInformation();
		// Logs one line per pool that the proxy manager reports; with no pools, only the summary
		// line above is logged.
		for (int i=0; i<poolInfo.length; i++) {
			msg = new StringBuffer("    ");
			msg.append( "Connection Pool for '" )
	           .append( poolInfo[i].getServerName() )
	           .append( "': " );
			msg.append( poolInfo[i].getFree() ).append(" free, ");
			msg.append( poolInfo[i].getInUse() ).append(" in use, ");
			msg.append( poolInfo[i].getNotCreated() ).append(" not created.");
			logit(msg.toString());
		}		
	}

	public static void printSystemInfo(ServletContext sc) {
        SystemInfo info = new SystemInfo();
        SortedMap<String,String> sysProps = info.getSystemProperties();
        // These two entries are added after the properties are gathered because they depend on the
        // servlet context.
        sysProps.put( "Application Directory", SurveyUtilities.getContextBasePath(sc) );
        sysProps.put( "Web Server", sc.getServerInfo() );
        Iterator<String> iter = sysProps.keySet().iterator();
        logit("==============================================");
        logit("System Information:");
        logit("==============================================");
        while ( iter.hasNext() ) {
        	String key = iter.next();
        	StringBuffer msg = new StringBuffer("    ");
        	msg.append(key).append(": ").append(sysProps.get(key));
        	logit(msg.toString());
        }
    }
	
	/**
	 * Closes whichever report block was printed last, since the print methods open their blocks
	 * but do not close them.
	 */
	public static void printSystemInfoEnd() {
        logit("==============================================");
        logit("");
        logit("");		
	}
	
	public static void printApplicationInfo () {
        logit("==============================================");
        logit("Application Information:");
        logit("==============================================");
        JarInfo ji = new JarInfo();
        // JarInfo is indexed from 1, so the loop runs from 1 through getJarCount() inclusive; a
        // count of 3 prints indexes 1, 2 and 3.
        for (int i=1; i<ji.getJarCount()+1; i++) {
        	StringBuffer msg = new StringBuffer("    ");
        	msg.append(ji.getJarKey(i)).append(": ").append(ji.getJarVersion(i));
        	logit(msg.toString());
        }
	}
	

	
	public static void printArServerInfo () {
        logit("==============================================");
        logit("AR Server Information:");
        logit("==============================================");
		// Each row pairs a label that already ends with a colon and a space with its value, and
		// the loop below concatenates them directly.
		String[][] info = {
				    {"AR Server Name: ",        (String) RemedyHandler.getProperties().get("DEFAULT_SERVER") }
				  , {"AR Server Version: ",     RemedyHandler.getServerVersionString() }
				  , {"Long Field Support: ",    Boolean.toString(RemedyHandler.checkSupportForLongFields()) }
				  , {"Transient Field Support: ",    Boolean.toString(RemedyHandler.checkSupportForTransientFields()) }
				  , {"Force Password Change Support: ",    Boolean.toString(RemedyHandler.checkSupportForUserPasswordChange()) }
				  , {"Use Impersonated User: ", Boolean.toString(RemedyHandler.usesImpersonatedUser()) }
				};

		StringBuffer msg = null;
		for (int i=0; i<info.length; i++) {
			msg = new StringBuffer("    ");
			msg.append(info[i][0]).append(info[i][1]);
			logit(msg.toString());
		}
	}
	
	
	/**
	 * Writes to the survey logger if available, otherwise to stdout.
	 */
    private static void logit(String msg) {
    	// Falls back to standard output whenever getLogger returns null, so these reports still
    	// appear when no survey logger is available.
    	if (SurveyLogger.getLogger() != null) {
    		SurveyLogger.getLogger().info(msg);
    	}
    	else
    	{
    		System.out.println(msg);
    	}
    }      
	

}
