package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.SurveyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Appender;

/**
 * LogViewer will make a copy of the log file for display as a table.
 * 
 * The log file is copied and processed from the copy, reading only one
 * entry at a time into memory.
 *
 */
public class LogViewer {
	  private String sourceLogFileName = "";
	  private BufferedReader br = null;
	  /**
	   * Starts true and becomes false if the copy fails or the copied file is empty. Every reader
	   * checks it first.
	   */
	  private boolean haveCopy = true;
	  private File tempLog = null;
	  /**
	   * Holds one line read ahead, the start of the next entry. It is null once the file is used
	   * up.
	   */
	  private String lastRec = "";
	  private Vector appenderInfo = null;
	  private String logFilePath = "";

  public LogViewer() {
  }

  /**
   * First step, load and initialize the instance for a default log file.
   * @throws Exception
   */
  public void initialize()
    throws Exception
  {
    initialize(SurveyLogger.getDefaultLogFileName());
  }

  /**
   * First step, load and initialize the instance for a named log file.
   * @throws Exception
   */
  public void initialize(String logFileName)
    throws Exception
  {
    haveCopy = true;
    sourceLogFileName = logFileName;

    if (sourceLogFileName == null || sourceLogFileName.trim().length() == 0) {
      throw new Exception("No default log file was located to view.");
    }
    // Appender details are gathered only for the default log, so getAppenderInfo throws on a null
    // list for any other file.
    if (sourceLogFileName.equals(SurveyLogger.getDefaultLogFileName())) {
      appenderInfo = new Vector();
      collectAppenderInfo();
    }

    if (br != null) br.close();
    // haveCopy is set true above, so only a failed copy can clear it before the first read.
    makeCopy();

    if (haveCopy) {
      br = new BufferedReader(new FileReader(tempLog));
      // Loads the first line ahead of time. An empty copy clears haveCopy, so getLogRec returns
      // null straight away.
      this.lastRec = br.readLine();
      if (lastRec == null) {
        haveCopy = false;
        br.close();
      }
    }
  }

  private void collectAppenderInfo() {
    Enumeration e = SurveyLogger.getLogger().getAllAppenders();
    while (e.hasMoreElements()) {
      StringBuffer sb = new StringBuffer();
      Appender thisAppender = (Appender)e.nextElement();
      sb.append(thisAppender.getName());
      sb.append(" is type: ");
      sb.append(thisAppender.getClass().getName());
      appenderInfo.add(sb.toString());
    }
  }

  /**
   * Get the next record from the copy of the log file.
   * @return a String with the next record
   * @throws Exception generic as there is no firm expectation. Could be null, or something else.
   */
  public String getLogRec()
    throws Exception
  {
	  String logRec = null;
    if ( haveCopy) {
      logRec = getNextCompleteEntry();
    }
    return logRec;
  }

  /**
   * Make a temporary copy of the log file being used. If this basic operation
   * fails, there is no point in continuing with the process.
   * 
   * The copy is deleted on exit.
   */
  private void makeCopy() {
    // The temp file name is fixed, so two viewers at once overwrite each other's copy.
    StringBuffer logFileName = new StringBuffer(System.getProperty("java.io.tmpdir"));
    String       fileSep     = System.getProperty("file.separator");
    
    if (fileSep.trim().length() == 0) {
      fileSep = "/";
    }
    if (!logFileName.toString().endsWith(fileSep)) {
      logFileName.append(fileSep);
    }
    logFileName.append("tempLogFile");
    this.setLogFilePath(logFileName.toString());
    tempLog = new File(logFileName.toString());
    File logFile = new File(sourceLogFileName);

    if (tempLog.exists()) {
      tempLog.delete();
    }
    // The copy is removed only when the JVM exits, not when this viewer is done with it.
    tempLog.deleteOnExit();
    
    try (FileInputStream  fis = new FileInputStream(logFile);
         FileOutputStream fos = new FileOutputStream(tempLog)) {
      FileChannel      fin     = fis.getChannel();
      FileChannel      fout    = fos.getChannel();

      long nbrBytes = fin.size();
      // transferTo may copy fewer bytes than asked for. Only a single call is made here.
      fin.transferTo(0L, nbrBytes, fout);
      
      fout.close();
      fin.close();
      
      fos.close();
      fis.close();
    } catch (Exception ioe) {
      // Any copy failure just marks the viewer as unusable. The readers then return null or an
      // empty stack.
      haveCopy = false;
    }
    
  }

  /**
   * This routine will form a complete entry from the log file since it may not be as 
   * we expect it to be. Essentially we have to look ahead to see the next complete record.
   * It is possible for multiple records in a stack trace to be in the file. 
   * Since we have to look ahead, we must stage the last record. All of this happens somewhat opaquely, but
   * at least all of this can happen without pushing the JVM higher into Out of Memory errors.
   * @return a full Log4J record, stack trace, or error.
   * @throws Exception
   */
  private String getNextCompleteEntry() 
    throws Exception
  {
    if (lastRec == null) {
      return null;
    }
    StringBuffer buff = new StringBuffer(lastRec);
    String input = br.readLine();
    while (input != null) {
      // A line starting "dddd-dd-" opens a new entry. Other lines, such as stack traces, are
      // joined onto the current entry with no newline between them.
      if (input.matches("(\\d\\d\\d\\d)-(\\d\\d)-.*") ) {
        lastRec = input;
        break;
      }
      buff.append(input);
      input = br.readLine();
    }
    if (input == null) {
      lastRec = null;
      br.close();
    }
    return buff.toString();
  }

  /**
   * Get the stack of the entire log file.
   * @return Stack with the log file, top to bottom.
   * @throws Exception
   */
  public Stack getEntryStack()
    throws Exception
  {
    // Entries are pushed in file order, so the newest entry is on top. Popping gives them newest
    // first.
    Stack entryStack = new Stack();

    if (haveCopy) {
      String logEntry = getLogRec();

      while (logEntry != null) {
        entryStack.push(logEntry);
        logEntry = getLogRec();
      }
    }

    return entryStack;
  }

  /**
   * @return The original name of the log file.
   * @see getLogFilePath
   */
  public String getLogFileName() {
    return sourceLogFileName;
  }

  /**
   * Boolean to use to determine if there is a usable copy of the log file.
   * @return true if the file can be read and is NOT zero bytes.
   */
  public boolean getHaveCopy() {
    return this.haveCopy;
  }
  
  /**
   * Appender information collected from the SurveyLogger instance
   * during initialization.
   * 
   * @return String array containing the appender info for display
   */
  public String[] getAppenderInfo() {
    // Throws if initialize was not run for the default log file, because appenderInfo is then
    // null.
    String[] retVal = new String[appenderInfo.size()];
    for (int i = 0; i < appenderInfo.size(); i++) {
      retVal[i] = (String)appenderInfo.get(i);
    }
    return retVal;
  }
  
  /**
   * 
   * @return String the log level as specified in the properties file.
   */
  public String getLoggerLevel() {
    return SurveyLogger.getLogLevel();
  }

  /**
   * @param logFilePath the logFilePath to set
   */
  public void setLogFilePath(String logFilePath) {
    this.logFilePath = logFilePath;
  }

  /**
   * @return the logFilePath
   */
  public String getLogFilePath() {
    return logFilePath;
  }
}
