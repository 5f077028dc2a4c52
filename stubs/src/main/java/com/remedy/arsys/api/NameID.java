/*
 * Stand-in for the AR System Java API: NameID, the name of a form or view (toString gives it).
 */
package com.remedy.arsys.api;

public class NameID {
    private final String name;

    public NameID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
