/*
 * Stand-in for the AR System Java API: VerifyUserCriteria, what ARServerUser.verifyUser answers
 * (here: the admin flag of the acting user).
 */
package com.remedy.arsys.api;

public class VerifyUserCriteria {
    public static final int ADMIN_FLAG = 1;
    private int properties;
    boolean admin;

    public void setPropertiesToRetrieve(int properties) {
        this.properties = properties;
    }

    public boolean isAdmin() {
        return admin;
    }
}
