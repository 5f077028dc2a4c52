/*
 * Stand-in for the AR System Java API: SchemaKey, the name of a form (toString gives it).
 */
package com.remedy.arsys.api;

public class SchemaKey {
    private final String name;

    public SchemaKey(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
