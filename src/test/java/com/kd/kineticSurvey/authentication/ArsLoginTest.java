package com.kd.kineticSurvey.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.testing.ArServerTestSupport;

/** Logging in to the AR server stand-in through the default (ARS) authenticator. */
public class ArsLoginTest {
    @Rule
    public ArServerTestSupport ar = new ArServerTestSupport();

    private UserContext login(String user, String password) throws Exception {
        // The proxy answers every call with null. The authenticator may therefore call only
        // methods with object return types; a primitive return type would throw
        // NullPointerException on unboxing.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        UserContext uc = new UserContext();
        Authenticator.getAuthenticatorInstance(request, null, uc).authenticate(user, password, "");
        return uc;
    }

    @Test
    public void failedLoginsTellWhyByTheServersMessageNumber() throws Exception {
        // USER is a reserved SQL word, so the table name is quoted.
        ar.sql("INSERT INTO \"USER\" (C101, C102) VALUES ('Joe', 'secret')");

        UserContext wrong = login("Joe", "guess");
        // A blank name gets its own message, distinct from a wrong password.
        UserContext nobody = login("", "");
        UserContext joe = login("Joe", "secret");

        assertFalse(wrong.isAuthenticated());
        assertEquals("Authentication failed", wrong.getErrorMessage());
        assertEquals("A user name must be supplied", nobody.getErrorMessage());
        assertTrue(joe.isAuthenticated());
        assertEquals("Joe", joe.getArContext().getUserName());
    }
}
