/*
 * Stand-in for the outside adapter framework's Adapter: the base of every adapter, and the factory
 * that makes an adapter from an AdapterConfiguration.
 */
package com.kineticdata.adapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Base class of the adapters. An adapter class has a public constructor that takes its
 * AdapterConfiguration.
 */
public abstract class Adapter {

    /**
     * Makes the adapter that the configuration names: loads the class named by
     * getAdapterClass() and calls its (AdapterConfiguration) constructor. An AdapterException or
     * AdapterConfigurationException thrown by that constructor is passed on as it is; any other
     * exception it throws is wrapped in an AdapterException.
     *
     * @throws AdapterConfigurationException when there is no configuration, no class name, or the
     *         class can not be loaded, is not a concrete Adapter or has no such constructor
     */
    public static Adapter createAdapter(AdapterConfiguration configuration)
            throws AdapterException, AdapterConfigurationException {
        if (configuration == null) {
            throw new AdapterConfigurationException("Unable to create the adapter, no adapter configuration was given.");
        }
        String className = configuration.getAdapterClass();
        if (className == null || className.length() == 0) {
            throw new AdapterConfigurationException("Unable to create the adapter, the adapter configuration names no adapter class.");
        }

        Constructor<? extends Adapter> constructor;
        try {
            Class<?> adapterClass = Class.forName(className);
            if (!Adapter.class.isAssignableFrom(adapterClass) || Modifier.isAbstract(adapterClass.getModifiers())) {
                throw new AdapterConfigurationException("Unable to create the adapter, the '" + className
                    + "' class is not a concrete subclass of the '" + Adapter.class.getName() + "' class.");
            }
            constructor = adapterClass.asSubclass(Adapter.class).getConstructor(AdapterConfiguration.class);
        } catch (ClassNotFoundException e) {
            throw new AdapterConfigurationException("Unable to create the adapter, the '" + className
                + "' class was not found.", e);
        } catch (NoSuchMethodException e) {
            throw new AdapterConfigurationException("Unable to create the adapter, the '" + className
                + "' class has no public constructor taking an " + AdapterConfiguration.class.getName() + ".", e);
        }

        try {
            return constructor.newInstance(configuration);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof AdapterException) {
                throw (AdapterException) cause;
            }
            if (cause instanceof AdapterConfigurationException) {
                throw (AdapterConfigurationException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new AdapterException("Unable to create the adapter, the '" + className
                + "' constructor failed: " + cause, cause);
        } catch (InstantiationException e) {
            throw new AdapterConfigurationException("Unable to create the adapter, the '" + className
                + "' class can not be instantiated.", e);
        } catch (IllegalAccessException e) {
            throw new AdapterConfigurationException("Unable to create the adapter, the '" + className
                + "' constructor is not accessible.", e);
        }
    }
}
