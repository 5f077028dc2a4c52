/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class ProxyManager {
    public static ProxyManager getProxyManager() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static PoolInfo[] getPoolInformation() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void setConnectionLimits(int limit) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static void setUseConnectionPooling(boolean use) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public static class PoolInfo { public String getServerName() { return null; } public int getFree() { return 0; } public int getInUse() { return 0; } public int getNotCreated() { return 0; } }
}
