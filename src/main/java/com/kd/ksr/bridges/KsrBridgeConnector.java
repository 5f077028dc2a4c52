package com.kd.ksr.bridges;

import com.kd.arsHelpers.HelperContext;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.Form;
import com.kineticdata.adapter.AdapterConfiguration;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;
import com.kineticdata.bridges.BridgeAdapter;
import com.kineticdata.bridges.BridgeConnector;
import com.kineticdata.bridges.BridgeConnectorException;
import com.kineticdata.bridges.BridgeException;
import com.kineticdata.bridges.Request;
import com.kineticdata.bridges.beans.ModelMapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Bridge connector bound to a single Kinetic form: it checks access to that form and adds the
 * form's application parameters to every request.
 */
public class KsrBridgeConnector extends BridgeConnector {

  private static Logger logger = Logger.getLogger(KsrBridgeConnector.class);
  // The default bridge adapter configuration
  private static AdapterConfiguration defaultBridgeAdapterConfiguration;
  // The resource adapter
  private KsrResourceAdapter resourceAdapter;
  // The context the connector is being used in
  private HelperContext context;
  // The form id
  private String formId;
  // The map of application parameters
  private Map<String, String> applicationParameters;
  // The pattern matching application tags that should be translated
  private static final String PARAMETER_PATTERN_CONTEXT = "<%=\\s*application\\[\\\"(.*?)\\\"\\]\\s*%>";

  /**
   * This method sets the default bridge adapter configuration. That default
   * configuration will be used if the
   * BridgeConnector constructor does not get passed an
   * AdapterConfiguration for the bridge adapter.
   *
   * @param configuration
   */
  public static void setDefaultBridgeAdapterConfiguration(AdapterConfiguration configuration) {
    // Static and shared by every connector created afterwards; it must be set before the
    // two-argument constructor is used.
    defaultBridgeAdapterConfiguration = configuration;
  }

  /**
   * Constructor.
   *
   * @param context
   * @param formId
   * @throws AdapterException
   * @throws AdapterConfigurationException
   */
  public KsrBridgeConnector(HelperContext context, String formId) throws AdapterException, AdapterConfigurationException {
    this(context, formId, null, null);
  }

  /**
   * Constructor.
   *
   * @param context
   * @param formId
   * @param bridgeAdapterConfiguration
   * @param resourceAdapterConfiguration
   * @throws AdapterException
   * @throws AdapterConfigurationException
   */
  public KsrBridgeConnector(
    HelperContext context,
    String formId,
    AdapterConfiguration bridgeAdapterConfiguration,
    AdapterConfiguration resourceAdapterConfiguration
    )
    throws AdapterException, AdapterConfigurationException
  {
    this.context = context;
    // formId is required because every validation and parameter lookup is keyed on it.
    if (formId != null) {
      this.formId = formId;
    }
    else {
      throw new IllegalArgumentException("Unable to initialize a "
        + "KsrBridgeConnector without a valid form id.");
    }

    // Create the bridge adapter
    if (bridgeAdapterConfiguration != null) {
      this.bridgeAdapter = BridgeAdapter.createAdapter(bridgeAdapterConfiguration);
    }
    else if (KsrBridgeConnector.defaultBridgeAdapterConfiguration != null) {
      this.bridgeAdapter = BridgeAdapter.createAdapter(KsrBridgeConnector.defaultBridgeAdapterConfiguration);
    }
    else {
      throw new AdapterException("Unable to create the bridge adapter, the default "
        + "bridge adapter configuration is not set and a AdapterConfiguration "
        + "parameter was not specified.");
    }

    // Create the resource adapter
    if (resourceAdapterConfiguration != null) {
      this.resourceAdapter = KsrResourceAdapter.createAdapter(resourceAdapterConfiguration);
    }
    else if (KsrResourceAdapter.defaultResourceAdapterConfiguration != null) {
      this.resourceAdapter = KsrResourceAdapter.createAdapter();
    }
    else {
      throw new AdapterException("Unable to create the resource adapter, the default "
        + "resource adapter configuration is not set and a AdapterConfiguration "
        + "parameter was not specified.");
    }
  }

  /**
   * Returns a map of application parameters that should be attached to the
   * request. For example, if an application parameter named catalogName
   * exists, then parameter named 'application[catalogName]' would be set in the
   * request with the value of the catalogName application parameter.
   *
   * @return
   */
  public Map<String, String> getApplicationParameters() throws AdapterException, BridgeConnectorException {
    // Built on first use and then cached for the life of this connector; changes to the form after
    // that are not seen.
    if (this.applicationParameters == null) {
      // Get the Form
      Form form = resourceAdapter.getForm(formId);
      // Verify that the Form exists
      if (form == null) {
        throw new BridgeConnectorException("The specified Kinetic form does not exist.");
      }
      // Setup the user and form related parameters
      this.applicationParameters = new LinkedHashMap<String,String>();
      this.applicationParameters.put("catalogId", form.getCatalogId());
      this.applicationParameters.put("catalogName", form.getCatalogName());
      this.applicationParameters.put("formId", form.getId());
      this.applicationParameters.put("formName", form.getName());
      this.applicationParameters.put("name", "Kinetic Request");
      // Without a context there is no username entry, so any tag that refers to username fails
      // translation.
      if (this.context != null) {
        this.applicationParameters.put("username", this.context.getUserName());
      }
    }
    return this.applicationParameters;
  }

  /**
   * This method builds and returns a request object based on the specified
   * method, model mapping, qualification name, parameters, metadata and
   * attribute names.
   *
   * @param method
   * @param modelMapping
   * @param qualificationName
   * @param passedParameters
   * @param passedMetadata
   * @param attributeNames
   * @return
   * @throws AdapterException
   * @throws BridgeConnectorException
   * @throws BridgeException
   */
  @Override
  protected Request buildRequest(
    String method,
    ModelMapping modelMapping,
    String qualificationName,
    Map<String, String> passedParameters,
    Map<String, String> passedMetadata,
    String[] attributeNames
  )
    throws AdapterException, BridgeConnectorException, BridgeException
  {
    // Create the base request object
    Request request = super.buildRequest(method, modelMapping, qualificationName, passedParameters, passedMetadata, attributeNames);
    // Get a list of application parameters
    Map<String, String> applicationParamaters = this.getApplicationParameters();
    // Get the parameters from the super class
    Map<String, String> requestParameters = request.getParameters();
    // Resolve any application tags within the parameters
    for (String parameterName : requestParameters.keySet()) {
      String translatedParameter = this.translateParameter(
        requestParameters.get(parameterName),
        applicationParamaters
      );
      requestParameters.put(parameterName, translatedParameter);
    }
    // Add the application parameters to the request
    for (String name : applicationParamaters.keySet()) {
      // For example, catalogName becomes the request parameter application[catalogName].
      requestParameters.put("application[" + name + "]", applicationParamaters.get(name));
    }
    return request;
  }

  private String translateParameter(String parameter, Map<String, String> applicationParamaters) {
    // Compile the pattern
    Pattern pattern = Pattern.compile(PARAMETER_PATTERN_CONTEXT);
    // Create a Pattern Matcher
    Matcher matcher = pattern.matcher(parameter);
    // Create the result string buffer
    StringBuffer buffer = new StringBuffer();
    while(matcher.find()) {
      // Get the name if the field from the first capture group
      String applicationFieldName = matcher.group(1);
      // Get the value of the field
      String applicationFieldValue = applicationParamaters.get(applicationFieldName);
      // An unknown tag name fails the whole request rather than being left as literal text.
      if (applicationFieldValue == null) {
        throw new RuntimeException("Unable to retrieve the field value for the " +
          "'" + applicationFieldName + "' application field.");
      }
      matcher.appendReplacement(
        buffer,
        Matcher.quoteReplacement(applicationFieldValue)
      );
    }
    matcher.appendTail(buffer);

    return buffer.toString();
  }

  /**
   * Checks run in order: the form exists, then access to the form, then the base checks, and last
   * that the model/qualification is exposed as a resource of this form.
   */
  @Override
  protected void validate(String method, String modelName, String qualificationName)
    throws BridgeConnectorException
  {
    Form form = null;

    // Get the form
    try {
      // The first lookup runs without the user context only to find out whether authentication is
      // needed.
      form = this.resourceAdapter.getForm(formId);
    }
    catch (AdapterException e) {
      throw new BridgeConnectorException("Unable to retrieve the specified Kinetic Form: "+formId, e);
    }

    // Verify that the form exists
    if (form == null) {
      throw new BridgeConnectorException("The specified Kinetic Form does not exist: " + formId);
    }

    // Verify that the current authentication has access to execute the request
    if (form.requiresAuthentication()) {
      if (context == null) {
        throw new BridgeConnectorUnauthorizedException(
          "Access denied.  Authentication is required to "
          + "access the requested Kinetic Form: " + formId
        );
      }
      else {
        try {
          // The lookup is repeated with the user's context; a null result here means the form is
          // hidden from this user.
          form = this.resourceAdapter.getForm(this.context, this.formId);
        }
        catch (AdapterException e) {
          throw new BridgeConnectorException(
            "Unable to validate ".concat(
              " access to the specified Kinetic Form: "
            ).concat(formId), e
          );
        }
        if (form == null) {
          throw new BridgeConnectorException(
            "Access denied.  You do not have access to to requested Kinetic Form: " +
            formId
          );
        }
      }
    }

    // Run the super method
    super.validate(method, modelName, qualificationName);
    
    // Get the resource
    BridgedResource resource;
    try {
      resource = resourceAdapter.getBridgedResourceByModelQualification(
            formId, modelName, qualificationName);
    }
    catch (AdapterException e) {
      throw new BridgeConnectorException(
        "Unable to verify access to the '"+modelName+"' model '"+qualificationName+"' qualification.", e
      );
    }
    
    // Verify the resource was found
    if (resource == null) {
      // A model/qualification that is valid in the base check is still refused unless it is linked
      // to this form.
      throw new BridgeConnectorException("Access denied.  The '"+qualificationName+"' "+
        "qualification for the '"+modelName+"' model has not been exposed as a bridge "+
        "resource for the current form."
      );
    }
  }

}
