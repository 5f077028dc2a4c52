/*
 * Builds the default configuration as string key-value pairs: admin credentials, server connection
 * and API limits, SSO settings, poller query, cache size and logging limits. The one static method
 * fills a new Properties object and returns it, and nothing is shared between calls.
 */
package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Properties;

public class InitialProperties {

  /**
   * Each call returns a new Properties, so a caller may overwrite or add keys without affecting
   * later calls.
   */
  public static Properties getInitialProperties() {
    Properties p = new Properties();

    //
    // Default values for all configuration keys.
    //

    p.setProperty("CONFIG_ADMIN_USER", "admin");
    p.setProperty("CONFIG_ADMIN_PWD", "zoukomFj5+Y=");

    // Connection properties
    p.setProperty("DEFAULT_SERVER", "myremedyserver.example");
    p.setProperty("DEFAULT_TCP", "0");
    p.setProperty("DEFAULT_RPC", "0");
    p.setProperty("ANSWER_THREAD_RPC", "0");
    p.setProperty("API_CONNECTION_LIMIT", "80");
    p.setProperty("API_IMPERSONATE_USER", "false");
    p.setProperty("DEFAULT_USER", "KD_WEBUSER");
    p.setProperty("DEFAULT_PWD", "<DEFAULT_PWD>");
    p.setProperty("ALTERNATE_USER", "");
    p.setProperty("ALTERNATE_PWD", "");
    p.setProperty("ENCRYPT_PASSWORD", "false");
    p.setProperty("ENCRYPTION_SEED", "<ENCRYPTION_SEED>");

    // SSO properties
    p.setProperty("SSO_ADAPTER_CLASS", "");
    p.setProperty("SSO_ADAPTER_PROPERTIES", "");
    p.setProperty("USE_SSO_FOR_CONSOLES", "false");
    p.setProperty("SSO_CONSOLE_URL", "");

    String context = SurveyUtilities.CONTEXT_BASE_NAME;
    p.setProperty("CREATOR_SLEEP_DELAY", "0");
    p.setProperty("MAX_CACHE_SIZE", "200");
    // The escaped quotes become literal double quotes in the stored value, so the query holds
    // plain quoted strings such as "In Progress".
    p.setProperty("POLLER_QUERY", "(('Outbound_Type' =\"ARSystem-Form\") OR ('Outbound_Type' =\"Approval\")) AND 'Communication_Status'=$NULL$ AND 'Status' = \"In Progress\"");

    String prop_base = SurveyUtilities.PROPERTIES_FILE_PATH;
    
    p.setProperty("DEFAULT_LOG_LEVEL", "ALL");
    // Values are stored as text; 1048576 is 1024 × 1024.
    p.setProperty("MAX_LOG_SIZE", "1048576");
    p.setProperty("LOGGING_PROPERTY_FILE", "");
    p.setProperty("MAX_CHARS_ON_SUBMIT", "65535");
    p.setProperty("MAP_FIELDS_COUNT", "128");
    p.setProperty("INITIAL_STARTUP", "TRUE"); // Indicates this is the initial startup of the application
    
    return p;
  }
}
