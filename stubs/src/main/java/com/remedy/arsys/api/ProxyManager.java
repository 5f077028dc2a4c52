/*
 * Stand-in for the AR System Java API: ProxyManager, the connection pool settings and the pool
 * information of the stand-in server's open stores (one pool of database connections each).
 */
package com.remedy.arsys.api;

import java.util.List;

public class ProxyManager {
    /** Most connections a store opens; 0 for no limit. */
    static volatile int connectionLimit;
    private static volatile boolean pooling;

    /** Pooling on: the manager is a PoolingProxyManager. */
    public static ProxyManager getProxyManager() {
        return pooling ? new PoolingProxyManager() : new ProxyManager();
    }

    public static PoolInfo[] getPoolInformation() {
        List<PoolInfo> info = ArServer.poolInformation();
        return info.toArray(new PoolInfo[info.size()]);
    }

    public static void setConnectionLimits(int limit) {
        connectionLimit = Math.max(0, limit);
    }

    public static void setUseConnectionPooling(boolean use) {
        pooling = use;
    }

    static class PoolingProxyManager extends ProxyManager {
    }

    public static class PoolInfo {
        private final String serverName;
        private final int free;
        private final int inUse;
        private final int notCreated;

        PoolInfo(String serverName, int free, int inUse, int notCreated) {
            this.serverName = serverName;
            this.free = free;
            this.inUse = inUse;
            this.notCreated = notCreated;
        }

        public String getServerName() {
            return serverName;
        }

        public int getFree() {
            return free;
        }

        public int getInUse() {
            return inUse;
        }

        public int getNotCreated() {
            return notCreated;
        }
    }
}
