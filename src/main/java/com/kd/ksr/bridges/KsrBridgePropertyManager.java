/*
 * Builds default bridge and resource adapter configurations from a single helper context, using
 * the same user, password, server, port and RPC number for both. Call it before any
 * KsrBridgeConnector is constructed without explicit configurations, since that constructor throws
 * AdapterException when either default is unset.
 */
package com.kd.ksr.bridges;

import com.kd.arsHelpers.HelperContext;
import com.kineticdata.adapter.AdapterConfiguration;

public class KsrBridgePropertyManager {
  public static void setContext(HelperContext context) throws Exception {
    // Configure default bridge adapter configuration
    AdapterConfiguration bridgeConfiguration = new AdapterConfiguration();
    bridgeConfiguration.setAdapterClass("com.kineticdata.bridges.adapters.ars70.ArsAdapter");
    bridgeConfiguration.setProperty("username", context.getUserName());
    bridgeConfiguration.setProperty("password", context.getPassword());
    bridgeConfiguration.setProperty("server", context.getServerName());
    bridgeConfiguration.setProperty("port", String.valueOf(context.getTcpPort()));
    bridgeConfiguration.setProperty("prognum", String.valueOf(context.getRpcPort()));
    KsrBridgeConnector.setDefaultBridgeAdapterConfiguration(bridgeConfiguration);

    // Configure default resource adapter configuration
    AdapterConfiguration resourceConfiguration = new AdapterConfiguration();
    // This class must extend KsrResourceAdapter, or KsrResourceAdapter.createAdapter throws
    // AdapterConfigurationException.
    resourceConfiguration.setAdapterClass("com.kd.ksr.bridges.ars70.KsrResourceAdapter");
    resourceConfiguration.setProperty("username", context.getUserName());
    resourceConfiguration.setProperty("password", context.getPassword());
    resourceConfiguration.setProperty("server", context.getServerName());
    resourceConfiguration.setProperty("port", String.valueOf(context.getTcpPort()));
    resourceConfiguration.setProperty("prognum", String.valueOf(context.getRpcPort()));
    // Both defaults are static, so a later call replaces them for every connector built
    // afterwards.
    KsrResourceAdapter.setDefaultResourceAdapterConfiguration(resourceConfiguration);
  }
}
