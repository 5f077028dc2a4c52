/*
 * Both static methods throw UnsupportedOperationException on every call, so no default or options
 * come from here.
 */
package com.kd.ksr.datasources;

import java.util.Map;

public class LocalDataSource {
    // Static Methods
    public static String getDynamicDefault() {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    public static Map<String,String> getDynamicListOptions() {
        throw new UnsupportedOperationException("Not implemented.");
    }
}
