package com.kd.kineticSurvey.impl;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * SurveyLogger.java
 *
 * @keywords logger log
 */
public class SurveyLogger extends Object {
    public SurveyLogger() {
    	try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //
    // Variables
    //

    private static String loggingFile = RemedyHandler.LOG_FILE_NAME;
    /**
     * Limits and level are copied once when the class loads; changes in RemedyHandler are only
     * picked up by resetLogger, which rereads the size and level but not the file names.
     */
    private static int maxLogFileSize = RemedyHandler.MAX_LOG_SIZE;
    private static String defaultLogLevel = RemedyHandler.DEFAULT_LOG_LEVEL;
    private static int logFilesToCreate = 10;
    private static String logNamespace = "com.kd.kineticSurvey";
    private static String defaultAppenderName = "defaultRFL";
    private static Logger logger;
    private static Logger pollerLogger;
    private static String pollerLoggingFile = RemedyHandler.POLLER_LOG_FILE_NAME;
    private static String pollerNamespace = "KineticRecordPoller";

    /**
     * Method that retrieves the create (if needed) and return
     * the logger for this class.
     *
     * @return a logger
     * @keywords logger log4j
     */
    public static Logger getLogger() {
        // Lazy build with no synchronization, so two threads arriving first can both run
        // buildLogger; removeAllAppenders at the start keeps appenders from piling up.
        if (logger == null)
            logger = buildLogger();
        return logger;
    }

    /**
     * Method that retrieves the poller logger (if needed)
     *
     * @return a logger
     * @keywords logger
     */
    public static Logger getPollerLogger() {
        if (pollerLogger == null)
            pollerLogger = buildPollerLogger();
        return pollerLogger;
    }

    /**
       Method that builds a log file object
    */
    private static Logger buildLogger() {
        PatternLayout pl = new PatternLayout("%d{ISO8601}:%t:%p - %m%n");

        // Assigns the static field before the build finishes, so a call to getLogger made during
        // the build gets this same instance and does not recurse.
        logger = Logger.getLogger(logNamespace);

        // remove all appenders
        logger.removeAllAppenders();

        // set the flag so messages are not passed on to the parent logger's appenders
        logger.setAdditivity(false);

        // set the default level
        logger.setLevel(Level.toLevel(defaultLogLevel));

        String logMessage = "";

        // A properties file may reconfigure log4j, but the level and the rolling appender below
        // are applied after it, so they take precedence for this namespace.
        String logPropFile = RemedyHandler.LOGGING_PROPERTY_FILE;

        // update the configuration if a properties file is set
        if (logPropFile != null && logPropFile.trim().length() > 0) {
            try {
                File file = new File(logPropFile);

                if (file.exists()) {
                    if (file.canRead()) {
                        PropertyConfigurator.configure(logPropFile);
                        logMessage = "Configured logging from [ " + logPropFile + " ]";
                    }
                    else
                        logMessage = "Logging properties file [" + logPropFile + "] exists but cannot be read.";
                }
                else {
                    logMessage = "Logging properties file [" + logPropFile +
                                 "] does not exist.";
                }
            }
            catch (Exception e) {
                logMessage = "There was a problem accessing the logging properties file: [ " + logPropFile + "]";
            }
        }

        // set the log level
        logger.setLevel(Level.toLevel(defaultLogLevel));

        // If the file cannot be opened, the appender falls back to the console, and castor loggers
        // then get no appender from here.
        try {
            // never hurts to make sure the dir exists
            File testFile = new File(loggingFile);
            File newTestFile = testFile.getParentFile();

            // mkdir creates only the last directory level, so a missing grandparent leaves the
            // appender constructor to fail and the console fallback is used.
            if (newTestFile != null && !newTestFile.exists())
                newTestFile.mkdir();

            RollingFileAppender rfl = new RollingFileAppender(pl, loggingFile);

            // number of backup files to keep
            rfl.setMaxBackupIndex(logFilesToCreate);

            // update the file size
            rfl.setMaximumFileSize(maxLogFileSize);
            rfl.setName(defaultAppenderName);
            logger.addAppender(rfl);

            // make sure all castor messages are heard
            Logger.getRootLogger();
            // Castor output goes to the same rolling file at the same level, and turning off
            // additivity keeps it out of the root appenders.
            Logger castorLogger = Logger.getLogger("org.exolab");
            castorLogger.setLevel(Level.toLevel(defaultLogLevel));
            castorLogger.setAdditivity(false);
            castorLogger.removeAppender(defaultAppenderName);
            castorLogger.addAppender(rfl);

            // make sure all castor messages are heard
            Logger.getRootLogger();
            castorLogger = Logger.getLogger("org.castor");
            castorLogger.setLevel(Level.toLevel(defaultLogLevel));
            castorLogger.setAdditivity(false);
            castorLogger.removeAppender(defaultAppenderName);
            castorLogger.addAppender(rfl);

            logger.info("Created default logger: " + loggingFile);
        }
        catch (Exception e) {
            System.out.println("Could not create log file " + loggingFile);
            // add standard console appender
            ConsoleAppender ca = new ConsoleAppender(pl);
            logger.addAppender(ca);
            System.out.println("Created default console logger");
        }

        // Written only after an appender exists, so the result of the properties file check shows
        // up in the new log.
        if (logMessage.trim().length() > 0) {
            logger.info(logMessage);
        }

        return logger;
    }

    /**
       Method that builds the polling application's log file
    */
    private static Logger buildPollerLogger() {
        PatternLayout pl = new PatternLayout("%d{ISO8601}:%t:%p - %m%n");

        // A separate namespace from logNamespace, so poller output stays out of the main file,
        // though both appenders use the name defaultRFL.
        Logger logger = Logger.getLogger(pollerNamespace);

        // remove all appenders
        logger.removeAllAppenders();

        // set the flag so messages are not passed on to the parent logger's appenders
        logger.setAdditivity(false);

        // set the default level
        logger.setLevel(Level.toLevel(defaultLogLevel));

        try {
            // never hurts to make sure the dir exists
            File testFile = new File(pollerLoggingFile);
            File newTestFile = testFile.getParentFile();

            if (newTestFile != null && !newTestFile.exists())
                newTestFile.mkdir();

            RollingFileAppender rfl = new RollingFileAppender(pl, pollerLoggingFile);

            // number of backup files to keep
            rfl.setMaxBackupIndex(logFilesToCreate);

            // update the file size
            rfl.setMaximumFileSize(maxLogFileSize);

            rfl.setName(defaultAppenderName);
            logger.addAppender(rfl);

            // Reported through the main logger, which is built first if it does not exist yet.
            getLogger().info("Created default poller logger: " + pollerLoggingFile);
        }
        catch (Exception e) {
            System.out.println("Could not create poller log file " + pollerLoggingFile);

            // add standard console appender
            ConsoleAppender ca = new ConsoleAppender(pl);
            logger.addAppender(ca);
            System.out.println("Created default console poller logger");
        }

        return logger;
    }


    /**
       Retrieves the log level.
    */
    public static String getLogLevel() {
        // Throws NullPointerException if getLogger has not yet been called, because the field is
        // still null.
        return logger.getLevel().toString();
    }

    /**
       A utility method that returns a log level object
       given the string representation
       @keywords level
    */
    public static Level getLogLevel(String logLevel) {
        return Level.toLevel(logLevel);
    }

    /**
       Sets the log level.
       @param logLevel The log level.
    */
    public static void setLogLevel(String logLevel) {
        // Changes only the main logger; the poller and castor loggers keep the level they were
        // built with.
        logger.setLevel(Level.toLevel(logLevel));
    }

    public static String getDefaultAppender() {
        return defaultAppenderName;
    }


    public static String getLoggerCategory() {
        return logNamespace;
    }

    /**
       Retrieves the name of the current log file from the default appender.
    */
    public static String getDefaultLogFileName() {
        // Assumes the default appender is a RollingFileAppender; after the console fallback,
        // getAppender returns null and getFile throws.
        RollingFileAppender defaultRFL = (RollingFileAppender) logger.getAppender(defaultAppenderName);

        String retVal = defaultRFL.getFile();

        defaultRFL = null;

        return retVal;
    }


    /**
       Gets the name of the poller log file. Not from the appender, from
       the static var
    */
    public static String getPollerLoggingFile() {
        return pollerLoggingFile;
    }

    /**
     * Clears the logger so it is rebuilt on the next access.
     */
    public void rebuildLogger() {
        // Main logger only; getLogger rebuilds it on next access while pollerLogger is kept.
        logger = null;
    }


    /**
       jbInit
       @throws java.lang.Exception
    */
    private void jbInit() throws Exception {
    }

    /**
       Reinitialize values
    */
    public static void resetLogger() {
        maxLogFileSize = RemedyHandler.MAX_LOG_SIZE;
        defaultLogLevel = RemedyHandler.DEFAULT_LOG_LEVEL;

        // rebuild
        logger = buildLogger();
        // Builds both loggers unconditionally, replacing their appenders with ones using the
        // reread size and level.
        pollerLogger = buildPollerLogger();
    }

    /**
       Set the various values
    */
    private static void reinitRollingFileAppender(RollingFileAppender rfa) {
        if (rfa != null) {
            rfa.setMaximumFileSize(maxLogFileSize);
        }
    }
}
