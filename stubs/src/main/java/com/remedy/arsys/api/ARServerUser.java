/*
 * Stand-in for the AR System Java API: ARServerUser, the context of calls to an AR server (user,
 * password, server name, impersonated user). It holds no connection: every call made with it is
 * authenticated by the server stand-in (ArServer), so wrong credentials fail on the first call.
 */
package com.remedy.arsys.api;

public class ARServerUser {
    private final String user;
    private final String password;
    private final String locale;
    private final String server;
    private int port;
    private int clientType;
    private String authentication;
    private String impersonatedUser;
    private boolean adminFlag;

    public ARServerUser(String user, String password, String locale, String server) {
        this.user = user;
        this.password = password;
        this.locale = locale;
        this.server = server;
    }

    /** An independent copy (same user, password, server, port, impersonated user). */
    public ARServerUser copy() {
        ARServerUser copy = new ARServerUser(user, password, locale, server);
        copy.port = port;
        copy.clientType = clientType;
        copy.authentication = authentication;
        copy.impersonatedUser = impersonatedUser;
        copy.adminFlag = adminFlag;
        return copy;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    /** Checks the credentials and fills the admin flag (here and in the criteria). */
    public void verifyUser(VerifyUserCriteria criteria) throws ARException {
        adminFlag = ArServer.of(this).isAdmin(this);
        if (criteria != null) {
            criteria.admin = adminFlag;
        }
    }

    /** Whether the acting user is an administrator, as the last verifyUser found. */
    public boolean getAdminFlag() {
        return adminFlag;
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** The user the calls act for instead of the logged-in user; null for none. */
    public String getImpersonatedUser() {
        return impersonatedUser;
    }

    public void setImpersonatedUser(String user) {
        this.impersonatedUser = user;
    }
}
