package com.peldavik.authorization;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;

/**
 * This class provides a LDAP client with the following features:
 * <ul>
 * <li> A dedicated set of metrics.</li>
 * <li> The ability to configure the Read and Connect timeouts (see {@code connectTimeout} and {@code readTimeout}.</li>
 * <li> Support for various encryption modes and authentication mechanisms (SSL, Start TLS, Certificate authentication).</li>
 * <li> Paged search results.</li>
 * <li> Configurable URL, base Dn and bind user.
 * </ul>
 *
 */
public class LdapClient {

    /**
     * Counts only bind failures other than AuthenticationException; authentication errors are not
     * counted here.
     */
    private static final Counter2 failedBindMetric = new Counter2(
            "/ldap/failed_binds", Metrics$MetricDescription$Unit.NO_UNIT, "Failed to bind to LDAP service");

    /**
     * Name of the Ldap attribute that holds the user's Peldavik role
     */
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_USER_ROLE = new StringConstant(
            "ldap.userRoleAttribute", "peldavikUserRole");

    /**
     * Name of the Ldap attribute that holds the user's legacy tenant Id
     */
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID = new StringConstant(
            "ldap.tenantIdAttribute", "peldavikTenantId");

    /**
     * Name of the Ldap attribute that holds the user's admin permissions in a tenant
     */
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_ADMIN_TENANT_ID = new StringConstant(
            "ldap.adminOfTenantIdAttribute", "peldavikAdminOfTenantId");

    /**
     * Name of the Ldap attribute that holds the user's member permissions in a tenant
     */
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID = new StringConstant(
            "ldap.memberOfTenantIdAttribute", "peldavikMemberOfTenantId");

    /**
     * Passed to the JNDI provider in milliseconds as a string, so the 8 second default becomes
     * "8000". Unlike the connect timeout, it is set whether or not the secure socket factory is
     * used.
     */
    private static final TimeConstant readTimeout = new TimeConstant(
            "ldap.readTimeoutMillis", 8L, TimeUnit.SECONDS);

    // Only applied when no secure socket factory is used.
    private static final TimeConstant connectTimeout = new TimeConstant(
            "ldap.connectTimeoutMillis", 8L, TimeUnit.SECONDS);

    /**
     * Page size of the paged results control attached to every context, 1000 entries by default.
     * It is read once, in the static initializer.
     */
    private static final IntegerConstant pageSizeLimit = new IntegerConstant(
            "ldap.pageSizeLimit", 1000);

    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    static final String SOCKET_FACTORY_KEY = "java.naming.ldap.factory.socket";
    static final String SIMPLE_AUTH = "simple";
    static final String NONE_AUTH = "none";
    static final String EXTERNAL_AUTH = "EXTERNAL";
    static final String SSL_PROTOCOL = "ssl";
    static final String FOLLOW_REFERRAL = "follow";

    private static final String LDAPS_URL_PREFIX = "ldaps://";

    private static final Control[] pagedResultsControls;
    static {
        // If the control cannot be encoded, the error is reported and the field stays null.
        // Contexts are then created with no request controls.
        Control[] tempControls = null;
        try {
            tempControls = new Control[]{new PagedResultsControl(pageSizeLimit.get(), false)};
        } catch (IOException e) {
            ErrorReporter.report(e);
        } finally {
            pagedResultsControls = tempControls;
        }
    }

    private final String url;
    private final String baseDn;
    private final String bindUser;
    private final String bindPassword;
    private final LdapClient$Encryption encryption;
    final boolean sslCertificateAuth;
    private final boolean useSocketFactory;
    private String userRdnAttributeName;
    private boolean referralFollow;

    public LdapClient(String url, String baseDn, String bindUser, String bindPassword, String userRdnAttributeName,
            boolean referralFollow, LdapClient$Encryption encryption, SslConfig sslConfig) {
        Preconditions.checkNotNull(encryption);
        // The LDAPS scheme must match the encryption mode.
        Preconditions.checkArgument(encryption != LdapClient$Encryption.START_TLS || !url.contains(LDAPS_URL_PREFIX),
                "Specified URL " + url + " with \"" + LDAPS_URL_PREFIX + "\" scheme is in conflict with the chosen "
                        + "encryption mode \"Start TLS\". Choose one of them to enable SSL encryption.");
        Preconditions.checkArgument(encryption != LdapClient$Encryption.NONE || !url.contains(LDAPS_URL_PREFIX),
                "Specified URL " + url + " with \"" + LDAPS_URL_PREFIX + "\" scheme is in conflict with the chosen "
                + "non-encrypted mode of connection. Choose one of them to enable or disable SSL encryption.");

        this.url = url;
        this.baseDn = baseDn;
        // A null user stays null. Otherwise surrounding whitespace is removed before the user is
        // used for binding or shown.
        this.bindUser = bindUser == null ? bindUser : bindUser.trim();
        this.bindPassword = bindPassword;
        this.userRdnAttributeName = userRdnAttributeName;
        this.referralFollow = referralFollow;
        this.encryption = encryption;
        // Without an SslConfig, default sockets and the connect timeout are used. The SSL context
        // field is static, so every client uses the one set by the most recently constructed
        // client that had an SslConfig.
        if (sslConfig == null) {
            this.useSocketFactory = false;
            this.sslCertificateAuth = false;
        } else {
            // The secure socket factory takes its SSL context from this static field.
            SecureSocketFactory.sslContext = sslConfig.getSslContext();
            this.useSocketFactory = true;
            // A keystore makes the client authenticate with its certificate (EXTERNAL) when no
            // user and password are given.
            this.sslCertificateAuth = sslConfig.hasKeystore();
        }
    }

    /**
     * Get the LDAP server URL this client is connecting to.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the LDAP base DN this client is connecting to.
     */
    public String getBaseDn() {
        return baseDn;
    }

    /**
     * Get the name of the RDN (relative distinguished name) attribute we use for LDAP searches.
     */
    public String getUserRdnAttributeName() {
        return userRdnAttributeName;
    }

    /**
     * Get the value of the referral set in the LdapClient Configuration.
     *
     * @return true if the Configuration required the value follow. Otherwise is false.
     */
    public boolean getReferralFollow() {
        return referralFollow;
    }

    /**
     * Get Ldap Configurations as a String.
     *
     * @return a String containing configuration information.
     */
    public String getConfiguration() {
        // The bind password is never included. The mechanism follows the same precedence as
        // createEnvironment: password-based if both user and password are non-empty, then
        // certificate, else anonymous.
        StringBuilder sb = new StringBuilder();
        sb.append("url: " + url + "\n");
        sb.append("baseDn: " + baseDn + "\n");
        if (!Strings.isNullOrEmpty(bindUser)) {
            sb.append("bindUser: " + bindUser + "\n");
        }
        sb.append("authMechanism: ");
        if (!Strings.isNullOrEmpty(bindUser) && !Strings.isNullOrEmpty(bindPassword)) {
            sb.append("password-based\n");
        } else if (sslCertificateAuth) {
            sb.append("SSL certificate-based (SASL)\n");
        } else {
            sb.append("anonymous\n");
        }
        sb.append("connection encryption: ");
        switch (encryption) {
            case NONE:
                sb.append("not encrypted\n");
                break;
            case SSL:
                sb.append("SSL encrypted" + (url.contains(LDAPS_URL_PREFIX) ? " (LDAPS)\n" : "\n"));
                break;
            case START_TLS:
                sb.append("SSL encrypted (Start TLS)\n");
                break;
            default:
                throw new UnsupportedOperationException("unsupported connection encryption mode: " + encryption);
        }
        if (referralFollow) {
            sb.append("java.naming.referral: follow\n");
        }
        return sb.toString();
    }
    /**
     * Bind to LDAP service with configured bind user and password.
     */
    public LdapClient$LdapContext bind() throws NamingException {
        return bind(bindUser, bindPassword);
    }

    /**
     * Bind to LDAP service with given credentials.
     *
     * @param user     bind user's Dn
     * @param password bind user's password
     * @return bound LDAP context
     */
    public LdapClient$LdapContext bind(String user, String password) throws NamingException {
        // Under START_TLS the environment carries no credentials, so the first connection is made
        // unauthenticated. They are passed separately and applied only after TLS is negotiated.
        Hashtable<String, Object> environment = createEnvironment(url, user, password, referralFollow, encryption,
                sslCertificateAuth, useSocketFactory);
        try {
            javax.naming.ldap.LdapContext context = new InitialLdapContext(environment, pagedResultsControls);
            if (encryption == LdapClient$Encryption.START_TLS) { // Connection not established yet
                // An empty map rather than null still makes the context negotiate Start TLS, which
                // anonymous binds need as well.
                Hashtable<String, Object> credentials = new Hashtable<>();
                if (!Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password)) {
                    credentials.put(javax.naming.Context.SECURITY_AUTHENTICATION, SIMPLE_AUTH);
                    credentials.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
                    credentials.put(javax.naming.Context.SECURITY_PRINCIPAL, user);
                }
                return new LdapClient$LdapContext(context, credentials);
            } else {
                return new LdapClient$LdapContext(context, null); // Connection already established
            }
        } catch (NamingException e) {
            if (!(e instanceof AuthenticationException)) { // Intentionally not dealing with authentication errors
                failedBindMetric.increment(1.0);
                Logging.logMessage(Logging.LEVEL_WARN, this, "Failed to bind to LDAP service: %s", e.getMessage());
            }
            // Also rethrows AuthenticationException, as the original checked exception. Writing
            // throw makes the compiler accept that the method ends here.
            throw rethrow(e);
        }
    }

    static Hashtable<String, Object> createEnvironment(String url, String user, String password,
            boolean referralFollow, LdapClient$Encryption encryption, boolean sslCertificateAuth,
            boolean useSocketFactory) {
        Hashtable<String, Object> environment = new Hashtable<>(11);
        environment.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        environment.put(javax.naming.Context.PROVIDER_URL, url);
        environment.put("com.sun.jndi.ldap.read.timeout", Long.toString(readTimeout.getInMs()));
        if (useSocketFactory) {
            // This is the same key as SOCKET_FACTORY_KEY. No connect timeout is set in this
            // branch.
            environment.put("java.naming.ldap.factory.socket", SecureSocketFactory.class.getCanonicalName());
        } else {
            environment.put("com.sun.jndi.ldap.connect.timeout", Long.toString(connectTimeout.getInMs()));
        }
        if (referralFollow) {
            environment.put("java.naming.referral", "follow");
        }

        AuthMechanism authMechanism = AuthMechanism.SIMPLE;
        if (!Strings.isNullOrEmpty(user) && !Strings.isNullOrEmpty(password)) {
            authMechanism = AuthMechanism.SIMPLE;
        } else if (sslCertificateAuth) {
            authMechanism = AuthMechanism.EXTERNAL;
        } else {
            authMechanism = AuthMechanism.NONE;
        }
        switch (authMechanism) {
            case NONE:
                environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, "none");
                break;
            case SIMPLE:
                if (encryption == LdapClient$Encryption.START_TLS) {
                    break; // Do not authenticate until TLS session is set up
                }
                environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, SIMPLE_AUTH);
                environment.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
                environment.put(javax.naming.Context.SECURITY_PRINCIPAL, user);
                break;
            case EXTERNAL:
                environment.put(javax.naming.Context.SECURITY_AUTHENTICATION, EXTERNAL_AUTH);
                break;
            default:
                throw new UnsupportedOperationException("unsupported authentication mechanism: " + authMechanism);
        }

        // NONE and START_TLS add nothing here. Start TLS is negotiated later, when the context
        // wrapper is built.
        switch (encryption) {
            case NONE:
                break;
            case SSL:
                if (!url.contains(LDAPS_URL_PREFIX)) { // LDAPS scheme already enables SSL
                    environment.put(javax.naming.Context.SECURITY_PROTOCOL, SSL_PROTOCOL);
                }
                break;
            case START_TLS: // Connection encryption only after LDAP/TLS connection is established
                break;
            default:
                throw new UnsupportedOperationException("unsupported connection encryption mode: " + encryption);
        }
        return environment;
    }

    /**
     * Rethrows the given exception unchanged, also a checked one that is not declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the exception is thrown unchanged. The method never
        // returns normally.
        throw (T) thrown;
    }
}
