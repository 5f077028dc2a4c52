/*
 * Stand-in for the AR System Java API: StructItemInfo, an item to export (type 1: a form).
 */
package com.remedy.arsys.api;

public class StructItemInfo {
    final int type;
    final NameID name;

    public StructItemInfo(int type, NameID name, Object selectedElements) {
        this.type = type;
        this.name = name;
    }
}
