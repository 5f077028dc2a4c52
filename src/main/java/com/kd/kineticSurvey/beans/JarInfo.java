package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.utils.VersionUtils;
import com.kd.kineticSurvey.impl.RemedyHandler;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * JarInfo will return information about versions of jar files based upon an
 * internal Map. The Map contains aliases for jar files and a class name
 * contained in each jar. That class name is looked up at runtime and from
 * there, an attempt is made to determine which jar file it resided in and
 * ultimately the version of that jar and the confidence of that finding.
 * 
 * Implementation Note:
 * The constructor builds a SortedMap of jar aliases and class names.
 * Each collected description has: 
 *      The alias of the jar, 
 *      The jar's fully qualified path
 *      The version of the jar 
 *      A confidence level for the version.
 * JarInfo will resolve the version in the following manner:
 *   If the jar has Implementation-Version as an attribute, that is used as high confidence
 *   If the jar has Signature-Version  as an attribute, that is used as high confidence
 *   If the jar has Specification-Version as an attribute, that is used as high confidence
 *   If the jar has Bundle-Version as an attribute, that is used as high confidence
 *   If the jar doesn't have these attributes, the jar file name [like conn-3.5.7.jar] is used as medium confidence
 *   If all else fails, the date of the jar is used to indicate how old the file is. Confidence is considered low
 *   
 *   The version of the Remedy API is always reported first, as returned by VersionUtils.
 * 
 * Features
 *  1) Count of jars
 *  2) jar file path
 *  3) jar file version
 *  4) jar file confidence level
 */
public class JarInfo {
  /**
   * Entry 0 is always the Remedy API row. Library rows follow in alias order, because classSet is
   * a TreeMap.
   */
  private List<InfoSet>        versions   = null;
  private String               context    = RemedyHandler.FULL_PATH_TO_CONTEXT;
  private boolean              contextOverride = false;
  private SortedMap<String,String>       classSet   = null;
  
  /**
   * Default constructor for the bean. Builds the set of jar aliases and
   * class names and collects the version information.
   */
  public JarInfo() {
    versions = new ArrayList<InfoSet>();
    // Keys are display aliases. Values are a class expected to live in that library's jar.
    classSet   = Collections.synchronizedSortedMap(new TreeMap<String,String>());
    
    // libName, classCompiledName
    classSet.put("ArsHelpers", "com.kd.arsHelpers.ArsHelper");
    classSet.put("ArsXml", "com.kd.arsXml.ArsXmlDocument");
    classSet.put("Jruby", "org.jruby.RubyJRuby");
    classSet.put("Kinetic SR", "com.kd.kineticSurvey.impl.RemedyHandler");
    classSet.put("Kinetic Cloner", "com.kineticdata.KineticCloner");
    classSet.put("Kinetic Profiling", "com.kineticdata.profiling.Profiler");
    classSet.put("Kinetic Adapters", "com.kineticdata.adapter.Adapter");
    classSet.put("Kinetic ARS 7.0 Bridge Adapter", "com.kineticdata.bridges.adapters.ars70.ArsAdapter");
    classSet.put("Kinetic Bridges", "com.kineticdata.bridges.BridgeAdapter");
    classSet.put("ArAPI", "com.remedy.arsys.api.ARServerUser");
    classSet.put("ArUtil", "com.remedy.arsys.util.ARUtilEgcp");
    classSet.put("Castor", "org.castor.util.concurrent.Sync");
    classSet.put("Log4j", "org.apache.log4j.Appender");
    classSet.put("Xalan", "org.apache.xalan.transformer.TransformerImpl");
    classSet.put("Xerces", "org.apache.xerces.dom.CoreDocumentImpl");
    classSet.put("XmlParserAPIs", "org.w3c.dom.ElementTraversal");
    classSet.put("XmlSerializer", "org.apache.xml.serializer.Serializer");
    classSet.put("commons-codec", "org.apache.commons.codec.Encoder");
    classSet.put("commons-discovery", "org.apache.commons.discovery.Resource");
    classSet.put("commons-fileupload", "org.apache.commons.fileupload.FileItem");
    classSet.put("commons-io", "org.apache.commons.io.input.ProxyReader");
    classSet.put("commons-lang", "org.apache.commons.lang3.StringEscapeUtils");
    classSet.put("commons-logging", "org.apache.commons.logging.Log");
    classSet.put("httpclient","org.apache.http.client.HttpClient");
    classSet.put("httpcore","org.apache.http.HttpConnection");
    classSet.put("json-simple", "org.json.simple.parser.JSONParser");
    
    // Runs in the constructor, so building a JarInfo loads every listed class and may open each
    // jar it finds.
    collectVersionInformation();
  }
  
  /**
   * Count of jar files this instance found.
   * @return	integer the number of jar files this instance found.
   */
  public int getJarCount() {
    return versions.size();
  }
  
  /**
   * Set the context this instance should use.
   * NOTE: This collects the jar information again.
   */
  public void setContext(String inContext) {
    if (inContext != null) {
      this.context = inContext;
      contextOverride = true;
      // The rows collected so far are dropped first, so the list holds one set of rows.
      versions.clear();
      collectVersionInformation();
    }
  }
  
  /**
   * Return the context used to find jar files.
   * @return String the context in use.
   */
  public String getContext() {
    
    return buildContext();
  }
  
  /**
   * Get the jar file's full path
   * @param item integer first is 1
   * @return String the jar file's full path or an empty string.
   */
  public String getJarName(int item) {
    String retVal = "";
    
    // Positions are 1-based. For example, with 3 rows, items 1 to 3 are valid and 0 or 4 return
    // "". The accessors below follow the same rule.
    if ( (item > 0) && (item < versions.size()+1)) {
      // Pre-decrement turns the 1-based item into a 0-based list index.
      retVal = versions.get(--item).getFullName();
    }
    
    return retVal;
  }
  
  /**
   * Get the jar file's version, from Manifest attributes or othe means.
   * @param item integer first is 1
   * @return String the jar file's version or an empty string
   */
  public String getJarVersion(int item) {
    String retVal = "";
    
    if ( (item > 0) && (item < versions.size()+1)) {
      retVal = versions.get(--item).getVersion();
    }
    
    return retVal;
  }
  
  /**
   * Get the reliability of the version routine's findings
   * @param item integer first is 1
   * @return String the reliability level of the version method for a given jar file, or an empty string
   */
  public String getJarConfidence(int item) {
    String retVal = "";
    
    if ( (item > 0) && (item < versions.size()+1)) {
      retVal = versions.get(--item).getConfidence();
    }
    
    return retVal;
  }
  
  /**
   * Get the key name to the jar file's version
   * @param item integer first is 1
   * @return String the short-hand property name for the jar file, or an empty string
   */
  public String getJarKey(int item) {
    String retVal = "";
    
    if ( (item > 0) && (item < versions.size()+1)) {
      retVal = versions.get(--item).getRootName();
    }
    
    return retVal;
  }
  
  /**
   * Loop through the jar file set and attempt to determine version info
   * @see getVersion()
   */
  private void collectVersionInformation() {
    InfoSet jarInfo = null;
    
    // always report the Remedy API version first.
    jarInfo = new InfoSet();
    jarInfo.setRootName("Remedy API");
    jarInfo.setConfidence("HIGH");
    try {
      jarInfo.setVersion(VersionUtils.getApiVersion());
    } catch (Exception e) {
      jarInfo.setVersion("Could not be determined.");
    }
    jarInfo.setFullName("See below for jar details.");
    versions.add(jarInfo);
    
    // The TreeMap keeps aliases in sorted order, so the report order depends on the alias names,
    // not on insertion order.
    Iterator i = classSet.keySet().iterator();
    String libName = "";
    while (i.hasNext()) {
      jarInfo = new InfoSet();
      jarInfo.setRootName((String)i.next());
      libName = classSet.get(jarInfo.getRootName());
      
      try {
        Class thisClass = Class.forName(libName);
        if ((thisClass.getProtectionDomain() != null) && (thisClass.getProtectionDomain().getCodeSource() != null )) {
            // The code source URL path is percent-encoded, so a path such as one with "%20" may
            // not exist on disk until it is decoded below.
            String tempFilePath = thisClass.getProtectionDomain().getCodeSource().getLocation().getPath();
          File tempFile = new File(tempFilePath);
          if (tempFile.exists() == false) {
            tempFile = new File(URLDecoder.decode(tempFilePath, "UTF-8"));
          }
          if (tempFile.exists() == false) {
            // This throw is caught by the Throwable handler below, so the row is reported as
            // "MISSING".
            throw new Exception("Class not found: " + libName);
          }
          jarInfo.setFullName(tempFile.getAbsolutePath());
          getVersion(jarInfo);
        } else {
          // Classes with no code source get no version, and their version and confidence stay
          // empty.
          jarInfo.setFullName("Class is found, but was loaded from a boot classloader");
        }
      } catch (NoClassDefFoundError e) {
        jarInfo.setVersion("MISSING JNI");
      } catch (Throwable t) {
        jarInfo.setVersion("MISSING");
      }
      versions.add(jarInfo);
    }
  }
  
  /**
   * Get the version information of a jar file. 
   * @param jarInfo the jar's filename and location
   * @see java.util.jar.Attributes
   * @see collectVersionInformation
   */
  private void getVersion(InfoSet jarInfo) {
    // Manifest attributes are checked in priority order: implementation, signature, specification,
    // then Bundle-Version. The first one present wins.
    String versionData = "";
    String fileName = jarInfo.getFullName();
    boolean allDone = false;
    
    try (JarFile  tempJar = new JarFile(fileName)) {
      // getManifest returns null for a jar with no manifest, and the catch below then falls
      // through to the file-name rule.
      Manifest      jarManifest = tempJar.getManifest();
      Map           attributes  = jarManifest.getMainAttributes();
      
      if (attributes.containsKey(Attributes.Name.IMPLEMENTATION_VERSION)) {
        versionData = (String)attributes.get(Attributes.Name.IMPLEMENTATION_VERSION);
      } else if (attributes.containsKey(Attributes.Name.SIGNATURE_VERSION)) {
        versionData = (String)attributes.get(Attributes.Name.SIGNATURE_VERSION);
      } else if (attributes.containsKey(Attributes.Name.SPECIFICATION_VERSION)) {
        versionData = (String)attributes.get(Attributes.Name.SPECIFICATION_VERSION);
      } else {
        Attributes.Name bundleVersion = new Attributes.Name("Bundle-Version");
        if (attributes.containsKey(bundleVersion)) {
          versionData = (String)attributes.get(bundleVersion);
        }
      }
    } catch (Exception ignore) {}
    
    if (versionData.length() > 0 ) {
      jarInfo.setConfidence("HIGH");
      jarInfo.setVersion(versionData);
      allDone = true;
    }
    
    // For example "/lib/conn-3.5.7.jar" gives "conn-3.5.7". On a path with no separator,
    // lastIndexOf gives -1 and the whole name before ".jar" is used.
    if (!allDone && (fileName.indexOf(".jar") > -1)) {
      int startPoint = fileName.lastIndexOf(File.separatorChar);
      int endPoint   = fileName.lastIndexOf(".jar");
      versionData = fileName.substring(startPoint + 1, endPoint);
      jarInfo.setVersion(versionData);
      jarInfo.setConfidence("MEDIUM");
      allDone = true;
    }
    
    // lastModified is 0 for a file it cannot read, which formats as the epoch in the local time
    // zone.
    if (!allDone) {
      File tempFile = new File(fileName);
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
      versionData = sdf.format(new Date(tempFile.lastModified()));
      jarInfo.setVersion(versionData);
      jarInfo.setConfidence("LOW");
    }
  }
  
  /**
   * Build the fully qualified web path to the lib directory for 
   * use in finding all jar files.
   * @return String the fully qualified path using correct separator character.
   */
  private String buildContext() {
    String libDir  = context;
    String sepChar= "";
    
    // An override set through setContext is returned exactly as given, with no separator and no
    // lib lookup.
    if ( ! contextOverride) {
      // A backslash anywhere is taken to mean a Windows path, and backslash becomes the separator.
      if (libDir.indexOf("\\") > -1) {
        if (!libDir.endsWith("\\")) {
          libDir += "\\";
        }
        sepChar = "\\";
      } else {
        if (!libDir.endsWith("/")) {
          libDir += "/";
        }
        sepChar = "/";
      }
  
      String realLib = locateLibDir(libDir, sepChar);
      // If no lib directory is found, the context itself is returned, ending in a separator.
      if (realLib.trim().length() > 0) {
        libDir = realLib;
      }
    }
    
    return libDir;
  }
  
  /**
   * Starting with a context path, return the location of the lib directory.
   * @param inLib String the initial beginning path to the application context
   * @param sepChar the correct path separator character.
   * @return String the fully qualified lib directory, or "".
   */
  private String locateLibDir(String inLib, String sepChar) {
    // Tries <inLib>/WEB-INF/lib first, then the same under the parent of inLib. Returns "" if
    // neither exists.
    String retVal = "";
    File tempDir;
    StringBuffer working = new StringBuffer();
    working.append(inLib);
    
    if (!working.toString().endsWith(sepChar)) {
      working.append(sepChar);
    }
    working.append("WEB-INF");
    tempDir = new File(working.toString());
    if (tempDir.exists()) {
      working.append(sepChar);
      working.append("lib");
      tempDir = new File(working.toString());
      if (tempDir.exists()) {
        retVal = working.toString();
      }
    }
    
    if (retVal.trim().length() == 0) {
      // Drops the trailing separator that buildContext added, then cuts at the last separator to
      // reach the parent directory. For example "/app/ctx/" gives "/app/".
      String tempName = inLib.substring(0,inLib.length()-1);
      working = new StringBuffer(tempName.substring(0, tempName.lastIndexOf(sepChar)));
      if (!working.toString().endsWith(sepChar)) {
        working.append(sepChar);
      }
      working.append("WEB-INF");
      working.append(sepChar);
      working.append("lib");
      tempDir = new File(working.toString());
      if (tempDir.exists()) {
        retVal = working.toString();
      }      
    }
    
    return retVal;
  }
  
  /**
   * Simple data collection class
   *
   */
  private class InfoSet {
    /**
     * Every field starts as "" and the setters ignore null, so the getters never return null.
     */
    private String fileName = "";
    private String rootName = "";
    private String fullName = "";
    private String version  = "";
    private String confidence = "";
    
    public String getConfidence() {
      return confidence;
    }
    public void setConfidence(String confidence) {
      if (confidence != null) {
        this.confidence = confidence;
      }
    }
    public String getFullName() {
      return fullName;
    }
    public void setFullName(String fullName) {
      if (fullName != null) {
        this.fullName = fullName;
      }
    }
    public String getVersion() {
      return version;
    }
    public void setVersion(String version) {
      if (version != null) {
        this.version = version;
      }
    }
    public String getRootName() {
      return rootName;
    }
    public void setRootName(String rootName) {
      if (rootName != null) {
        this.rootName = rootName;
      }
    }
    public String getFileName() {
      return fileName;
    }
    public void setFileName(String fileName) {
      if (fileName != null) {
        this.fileName = fileName;
      }
    }
  }

}
