/*
 * Stand-in for the AR System Java API: ServerInfo, one answer of Util.ARGetServerInfo.
 */
package com.remedy.arsys.api;

public class ServerInfo {
    private final Value value;

    ServerInfo(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return value;
    }
}
