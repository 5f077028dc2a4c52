/*
 * Stand-in: compile skeleton, to be replaced by the working stand-in.
 */
package com.remedy.arsys.api;

public class VerifyUserCriteria {
    public static final int ADMIN_FLAG = 1;
    public void setPropertiesToRetrieve(int properties) { throw new UnsupportedOperationException("stand-in: not yet"); }
    public boolean isAdmin() { throw new UnsupportedOperationException("stand-in: not yet"); }
}
