/*
 * Stand-in for the helper library com.kd.arsHelpers: HelperContext, a login to an AR server (an
 * ARServerUser with ports, client type and the user's time-zone offset in minutes as the browser
 * gives it, minutes behind UTC).
 */
package com.kd.arsHelpers;

import java.util.Arrays;
import java.util.Collections;

import com.remedy.arsys.api.ARException;
import com.remedy.arsys.api.ARServerUser;
import com.remedy.arsys.api.ArServer;
import com.remedy.arsys.api.VerifyUserCriteria;

public class HelperContext {
    private ARServerUser context;
    private final int tcpPort;
    private final int rpcPort;
    private int timezoneOffset;

    public HelperContext(String user, String password, String server, int tcpPort, int rpcPort) throws ARException {
        this(new ARServerUser(user, password, "", server), tcpPort, rpcPort);
        context.setPort(tcpPort);
    }

    public HelperContext(ARServerUser context, int tcpPort, int rpcPort) throws ARException {
        this.context = context;
        this.tcpPort = tcpPort;
        this.rpcPort = rpcPort;
    }

    public HelperContext(ARServerUser context) throws ARException {
        this(context, context == null ? 0 : context.getPort(), 0);
    }

    public ARServerUser getContext() {
        return context;
    }

    /** An independent copy of the context (same user, server and impersonated user). */
    public ARServerUser getContextCopy() throws ARException {
        return context == null ? null : context.copy();
    }

    public void setContext(ARServerUser context) {
        this.context = context;
    }

    /** Checks the credentials with the server: ARException 623 when they are wrong, 149 without a user name. */
    public void login() throws ARException {
        ArServer.of(context).authenticate(context);
    }

    /** The stand-in server keeps no session for a login, so there is nothing to close. */
    public void logout() {
    }

    /** The acting user: the impersonated user when one is set. */
    public String getUserName() {
        if (context == null) {
            return null;
        }
        return context.getImpersonatedUser() != null ? context.getImpersonatedUser() : context.getUser();
    }

    public String getPassword() {
        return context == null ? null : context.getPassword();
    }

    public String getServerName() {
        return context == null ? null : context.getServer();
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(int offset) throws ARException {
        this.timezoneOffset = offset;
    }

    public void setClientType(int clientType) throws ARException {
        context.setClientType(clientType);
    }

    public String getImpersonatedUser() {
        return context == null ? null : context.getImpersonatedUser();
    }

    /** Acts for another user from now on (null: for the logged-in user again). */
    public void setImpersonatedUser(String user) throws ARException {
        context.setImpersonatedUser(user);
    }

    /** Acts for another user after checking that user's password (ARException 623 when wrong). */
    public void setImpersonatedUser(String user, String password, String authentication) throws ARException {
        ArServer.of(context).checkPassword(user, password);
        context.setImpersonatedUser(user);
    }

    /** Whether the acting user is in the group Administrator (false when the server cannot say). */
    public boolean isAdminUser() {
        try {
            return context != null && ArServer.of(context).isAdmin(context);
        } catch (ARException e) {
            return false;
        }
    }

    public boolean userIsMemberOfGroup(String group) throws Exception {
        return ArServer.of(context).groups(context).contains(group);
    }

    public boolean userIsMemberOfGroup(String[] groups) throws Exception {
        return !Collections.disjoint(ArServer.of(context).groups(context), Arrays.asList(groups));
    }

    /** Checks the credentials of a context and fills the criteria's and the context's admin flag. */
    public void verifyUser(ARServerUser context, VerifyUserCriteria criteria) throws Exception {
        context.verifyUser(criteria);
    }
}
