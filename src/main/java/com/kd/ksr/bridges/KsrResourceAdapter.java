package com.kd.ksr.bridges;

import com.kd.arsHelpers.HelperContext;
import com.kd.ksr.bridges.beans.BridgedResource;
import com.kd.ksr.bridges.beans.BridgedResourceParameter;
import com.kd.ksr.bridges.beans.Form;
import com.kineticdata.adapter.Adapter;
import com.kineticdata.adapter.AdapterConfiguration;
import com.kineticdata.adapter.AdapterConfigurationException;
import com.kineticdata.adapter.AdapterException;

import java.util.List;

/**
 * This class defines methods that can be used to access information about
 * Kinetic Request components, such as Kinetic Forms and bridged resources.
 *
 */
public abstract class KsrResourceAdapter extends Adapter {

    // The default configuration (KsrBridgeConnector checks that it is set)
    static AdapterConfiguration defaultResourceAdapterConfiguration;

    /**
     * Factory method used for creating the resource adapter that uses the default
     * configuration.
     *
     * @throws AdapterException
     * @throws AdapterConfigurationException
     */
    public static KsrResourceAdapter createAdapter()
            throws AdapterException, AdapterConfigurationException {
        // If the default has not been set, a null configuration is passed on to the general
        // factory.
        return createAdapter(defaultResourceAdapterConfiguration);
    }

    /**
     * Factory method used for creating the resource adapter.
     *
     * @throws AdapterException
     * @throws AdapterConfigurationException
     */
    public static KsrResourceAdapter createAdapter(AdapterConfiguration config)
            throws AdapterException, AdapterConfigurationException {
        // Create a new adapter
        Adapter adapter = Adapter.createAdapter(config);
        // Default configuration variables
        KsrResourceAdapter resourceAdapter = null;
        // Try to cast the adapter as a KsrResourceAdapter if it fails throw an
        // AdapterConfiguration Exception
        try {
            // The cast fails with ClassCastException, which is turned into a configuration error
            // naming the class.
            resourceAdapter = (KsrResourceAdapter)adapter;
        }
        catch (Exception e) {
            throw new AdapterConfigurationException(
                "Unable to create the adapter, the '"+config.getAdapterClass()+"' class " +
                "does not extend the '"+KsrResourceAdapter.class.getName()+"' class.", e
            );
        }
        // Return the KsrResourceAdapter
        return resourceAdapter;
    }

    /**
     * This method sets the default resource adapter configuration. That
     * default configuration will be used if the createAdapter method does not
     * get passed an AdapterConfiguration parameter.
     *
     * @param config
     */
    public static void setDefaultResourceAdapterConfiguration(AdapterConfiguration config) {
        // Static, so it applies to every later createAdapter() call in this class loader.
        defaultResourceAdapterConfiguration = config;
    }

    /**
     * This method returns a BridgedResource object for the resource id that was
     * passed into the method.
     *
     * @param resourceId
     * @return
     */
    public abstract BridgedResource getBridgedResourceById(
        String resourceId
    )
        throws AdapterException;

    /**
     * This method returns a BridgedResource object for the specified form id,
     * model name and qualification name.
     *
     * @param formId
     * @param modelName
     * @param qualificationName
     * @return
     * @throws AdapterException
     */
    public abstract BridgedResource getBridgedResourceByModelQualification(
        String formId, 
        String modelName, 
        String qualificationName
    ) throws AdapterException;

    /**
     * This method returns a BridgedResource object for the specified form id
     * and jsource model and qualification name values as returned from an
     * ARS model.
     *
     * @param formId
     * @param jsourceModelName
     * @param jsourceQualificationName
     * @return
     * @throws AdapterException
     */
    public abstract BridgedResource getBridgedResourceBySource(
        String formId, 
        String jsourceModelName, 
        String jsourceQualificationName
    ) throws AdapterException;

    /**
     * Retrieves a list of parameters for the BridgeResource specified by the id
     * passed into the method.
     *
     * @param resourceId
     * @return
     */
    public abstract List<BridgedResourceParameter> getBridgedResourceParameters(
        String resourceId
    )
        throws AdapterException;

    /**
     * This method returns a Kinetic Form object for the Kinetic Form id that
     * was passed into the method.
     *
     * @param formId
     * @return
     * @throws AdapterException
     */
    public abstract Form getForm(
        String formId
    ) throws AdapterException;

    /**
     * This method returns a Kinetic Form object for the form id that was passed into the method. Using the
     * context the access control for the forms will be evaluated.
     *
     * @param context
     * @param formId
     * @return
     * @throws AdapterException
     */
    public abstract Form getForm(
            HelperContext context,
            String formId
    ) throws AdapterException;

}
