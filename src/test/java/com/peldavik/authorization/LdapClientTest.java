/*
 * Checks that createEnvironment fills the JNDI environment for a simple bind with the given DN and
 * password, in the client-certificate case the test is named for.
 */
package com.peldavik.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import javax.naming.Context;
import org.junit.jupiter.api.Test;

/** The bind environment of the LDAP client. */
class LdapClientTest {

    @Test
    void givenCredentialsAreBoundEvenWithAClientCertificate() {
        Hashtable<String, Object> environment = LdapClient.createEnvironment("ldap://localhost:389",
                "uid=alice,dc=example", "secret", false, LdapClient$Encryption.NONE, true, true);
        // Setting SECURITY_AUTHENTICATION to "simple" is how JNDI asks for a name-and-password
        // bind.
        assertEquals("simple", environment.get(Context.SECURITY_AUTHENTICATION));
        assertEquals("uid=alice,dc=example", environment.get(Context.SECURITY_PRINCIPAL));
        assertEquals("secret", environment.get(Context.SECURITY_CREDENTIALS));
    }
}
