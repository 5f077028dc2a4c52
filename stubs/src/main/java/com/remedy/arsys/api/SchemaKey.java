/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class SchemaKey {
    public SchemaKey(String name) { throw new UnsupportedOperationException("stand-in: not yet"); }
}
