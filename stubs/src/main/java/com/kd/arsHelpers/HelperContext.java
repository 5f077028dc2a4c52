/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.kd.arsHelpers;

import java.util.*;
import com.remedy.arsys.api.*;
import com.kd.arsHelpers.*;
import com.kd.arsHelpers.caching.*;

public class HelperContext {
    public HelperContext(String user, String password, String server, int tcpPort, int rpcPort) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public HelperContext(ARServerUser context, int tcpPort, int rpcPort) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public HelperContext(ARServerUser context) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public ARServerUser getContext() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public ARServerUser getContextCopy() throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setContext(ARServerUser context) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void login() throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void logout() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getUserName() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getPassword() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getServerName() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public int getTcpPort() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public int getRpcPort() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public int getTimezoneOffset() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setTimezoneOffset(int offset) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setClientType(int clientType) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public String getImpersonatedUser() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setImpersonatedUser(String user) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void setImpersonatedUser(String user, String password, String authentication) throws ARException { throw new UnsupportedOperationException("stand-in: not yet"); }
    public boolean isAdminUser() { throw new UnsupportedOperationException("stand-in: not yet"); }
    public boolean userIsMemberOfGroup(String group) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public boolean userIsMemberOfGroup(String[] groups) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
    public void verifyUser(ARServerUser context, VerifyUserCriteria criteria) throws Exception { throw new UnsupportedOperationException("stand-in: not yet"); }
}
