/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class ARServerUser {
    public ARServerUser(String user, String password, String locale, String server) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setPort(int port) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setClientType(int clientType) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setAuthentication(String authentication) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void verifyUser(VerifyUserCriteria criteria) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public boolean getAdminFlag() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getServer() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
