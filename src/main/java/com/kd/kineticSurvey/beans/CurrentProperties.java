package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.bridges.KsrBridgePropertyManager;
import com.kd.ksr.caching.ArsCachePropertyManager;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class manages the SurveyProperties' values.
 */
public class CurrentProperties implements Cloneable
{
    /**
     * Starts null but the constructor always replaces it with the loaded properties; setProperties
     * never sets it back to null.
     */
    private Properties properties = null;
    /**
     * Static, so every instance shares one logger and each new instance reassigns it;
     * refreshProperties and setLoggerLevel need at least one constructed instance before they can
     * log.
     */
    private static Logger logger;
    
    /**
     * Constructor for the CurrentProperties object.
     */
    public CurrentProperties()
    {
        // Loaded before the logger is assigned, so nothing inside collectCurrentProperties may use
        // this class's logger on the first construction.
        properties = collectCurrentProperties();
        logger = SurveyLogger.getLogger();
    }

    @Override
    public Object clone()
    {
        try
        {
            // Shallow copy: the clone shares the same Properties object, so changes made through
            // one are seen by the other.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // Cannot happen because the class implements Cloneable; returning null only satisfies
            // the checked exception.
            return null;
        }
    }

    /**
     * Get the properties for the current SurveyApplication instance.
     * 
     * @return the properties set for the current SurveyApplication instance.
     */
    public Properties getProperties()
    {
        return properties;
    }
    
    /**
     * Set the properties for the current SurveyApplication instance.
     * 
     * @param props - the properties set for the current SurveyApplication instance
     */
    public void setProperties( Properties props )
    {
        // A null argument is ignored so getProperty and getAProperty never hit a null map.
        if( props!=null) this.properties = props;
    }
    /**
     * Return a specific property based on the index passed in in.
     * 
     * @param inItem - the index of the property to return
     * @return String[2] set to:
     * [0] the property name
     * [1] the property value
     * or both entries null if no property exists for the index specified
     */
    public String[] getAProperty( int inItem )
    {
        String[] retVal = new String[2];
        // A negative index passes this check and fails in the loop below; an index at or past size
        // returns both entries null.
        if( inItem<properties.size())
        {
            // Hashtable key order is not insertion order and can change when entries are added, so
            // the same index may name different properties across calls.
            Enumeration keys = properties.keys();
            for( int i=0; i<inItem;i++)
                keys.nextElement();
            String thisKey = (String)keys.nextElement();
            retVal[0] = thisKey;
            retVal[1] = properties.getProperty(thisKey);
        }
        return retVal;
    }
    /**
     * Return a specific property based on the key passed in.
     * 
     * @param key - the key for the property to return
     * @return String value of the property
     * or an empty String if no property exists for the key specified
     */
    public String getProperty( String key )
    {
        String retVal = "";
        // Missing keys give "" rather than null; a null key throws NullPointerException from the
        // Hashtable.
        if( properties.containsKey(key))
        {
            retVal = properties.getProperty(key);
        }
        return retVal;
    }

    /**
     * Loads the properties for the current SurveyApplication instance.
     * 
     * @return the properties for the current SurveyApplication instance
     */
    private Properties collectCurrentProperties()
    {
        return RemedyHandler.getProperties();
    }
    
    /**
     * Reloads the properties from the Java Admin Console and
     * reinitializes any objects based on property changes.
     */
    public boolean refreshProperties()
    {
        return refreshProperties("PROP::");
    }

    /**
     * loggerID only prefixes log messages so callers can tell where a refresh came from.
     */
    public boolean refreshProperties( String loggerID )
    {
        boolean retVal = true;

        try
        {   
            if( logger.isDebugEnabled() )
            {
                logger.debug( loggerID + " Reloading updated properties from the Admin Console");
            }

            // A false result from loading is returned, but the rest of the refresh still runs.
            retVal = SurveyUtilities.loadSurveyProperties();
            
            // Both cache and bridge managers are given the default context again after loading, so
            // they pick up connection settings from the reloaded properties.
            ArsCachePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());
            KsrBridgePropertyManager.setContext(RemedyHandler.getDefaultHelperContext());

            /* If this method is being called, chances are a property of interest
             * has been changed so we will simply print out the selected property
             * values again.
             */
            
            SystemInfo.printApplicationInfo();
            // System information is reprinted in this fixed order, ending with the end marker.
            SystemInfo.printArServerInfo();
            SystemInfo.printConnectionPooling();
            SystemInfo.printSystemInfoEnd();

            if( logger.isDebugEnabled() )
            {
                logger.debug( loggerID + " initializing message handler." );
            }
            // Runs last, after the properties and contexts are in place, so the message handler
            // initializes from the new values.
            MessageHandler.initialize();
            
        }
        catch( Exception e )
        {
            logger.error( loggerID + " Refresh Properties Failed: ", e );
            // Any exception in the steps above aborts the remaining ones and makes the method
            // return false.
            retVal = false;
        }
        
        return retVal;
    }
 

    /**
     * This method causes the log level to be set/changed.
     * 
     * Possible loggingLevel (String) values are:
     * DEBUG - Designed to include messages for informing about steps in a functional area.
     * INFO - Designed to include messages for informing about every data object processed correctly. For example: forms, workflow types, users.
     * WARNING - Designed to include messages gracefully handling inconsistencies in the data or message processing without interrupting the functional flow.
     * ERROR - Designed to include messages describing major problems of data consistency, message processing or functional failures.
     * OFF - just what it says, turn logging off.
     * @param loggingLevel - a String containing the level to change the logger for.
     * @exception NullPointerException - when the level passed in is null
     */
    public void setLoggerLevel( String loggingLevel )
    {
        setLoggerLevel(loggingLevel, "PROP::");
    }
    
    public void setLoggerLevel( String loggingLevel, String loggerID )
    {
        // Throws NullPointerException on a null level, before the try block, so the caller sees
        // it.
        loggingLevel = loggingLevel.toUpperCase();
        try
        {
            // validate the requested level before applying it
            SurveyLogger.getLogLevel(loggingLevel);
            // Reached only when the lookup above did not throw, so an unknown level leaves the
            // current level unchanged and is only logged at info.
            SurveyLogger.setLogLevel(loggingLevel);
            logger.info( loggerID + " log level set/changed to: [" + loggingLevel + "].");
        }
        catch( IllegalArgumentException arge )
        {
            logger.info( loggerID + " attempt made to change logger level to invalid value of ["+loggingLevel+"].");
        }
    }      
    
    /**
     * This method would return the current logger level without
     * changing the level... this is useful for getting the current log4j level
     * before and after making changes to it.
     * @return a String containing one of the possible logging level String values below.
     * 
     * Possible loggingLevel (String) values are:
     * DEBUG - Designed to include messages for informing about steps in a functional area.
     * INFO - Designed to include messages for informing about every data object processed correctly. For example: forms, workflow types, users.
     * WARNING - Designed to include messages gracefully handling inconsistencies in the data or message processing without interrupting the functional flow.
     * ERROR - Designed to include messages describing major problems of data consistency, message processing or functional failures.
     * OFF - just what it says, turn logging off.
     */
    public String getCurrentLoggerLevel()
    {
        return SurveyLogger.getLogLevel();
    }

}
