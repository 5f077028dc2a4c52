/*
 * Stand-in for the outside bridge framework's ModelMapping: the model a bridge request is made
 * against, known by its name.
 */
package com.kineticdata.bridges.beans;

public class ModelMapping {
    private String name;

    public ModelMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
