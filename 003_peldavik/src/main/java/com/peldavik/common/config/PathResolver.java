/*
 * Lists each setting a service configuration file may hold as one enum constant, which carries its
 * property name, the Java type its text is parsed to and its default. forPropertyString maps a
 * name read from a file back to its constant. toString returns the same property name, so a key
 * that is printed or concatenated shows as "debug.level" rather than DEBUG_LEVEL. No parsing
 * happens here: the type and default are only exposed through getters.
 */
package com.peldavik.common.config;

import java.net.InetAddress;

/**
 * The settings keys of the service configuration files: the property name, the type its value is
 * parsed to, and the default used when a file does not set it (null: no default).
 */
public enum PathResolver {
    /**
     * Each default is boxed to the class named beside it, e.g. DEBUG_LEVEL's 6 is an Integer. A
     * null default means there is none, while "" is a real default of empty text.
     */
    DEBUG_LEVEL("debug.level", Integer.class, 6),
    LOG_FILE("log.file", String.class, null),
    LOG_STDOUT("log.stdout", Boolean.class, false),
    UUID("uuid", String.class, null),
    HOSTNAME("hostname", String.class, ""),
    PUBLIC_IP("public.ip", String.class, null),
    RPC_PORT("rpc.port", Integer.class, 0),
    /**
     * The InetAddress[] keys for the rpc, api, webconsole and s3 addresses, like the
     * single-address HTTP_ADDRESS, all default to null.
     */
    RPC_ADDRESSES("rpc.addresses", InetAddress[].class, null),
    HTTP_PORT("http.port", Integer.class, 0),
    HTTP_ADDRESS("http.address", InetAddress.class, null),
    HTTP_AUTHENTICATION_DISABLED("http.authentication.disabled", Boolean.class, false),
    HTTP_AUTHENTICATION_TOKEN("http.authentication.token", String.class, null),
    REGISTRY_SERVICE_LIST("registry.services", String.class, ""),
    REGISTRY_FS_UUID("registry.fs.uuid", String.class, null),
    SERVICE_NETWORKS("service.networks", String.class, "127.0.0.0/8"),
    REMOTE_TIME_SYNC("remote.time.sync", Integer.class, 30000),
    ADMIN_PASSWORD("admin.password", String.class, ""),
    TEST_DEVICE_DIR("test.device.dir", String.class, null),
    DEVICE_TAGS("device.tags", String.class, ""),
    /**
     * The TLS file settings default to empty text, not null, so getDefaultValue returns a String
     * for them.
     */
    CA("ssl.ca", String.class, ""),
    PKCS12("ssl.pkcs12", String.class, ""),
    CERT("ssl.cert", String.class, ""),
    KEY("ssl.key", String.class, ""),
    RDMA_ENABLED("rdma.enabled", Boolean.class, false),
    RDMA_DEVICE("rdma.device", String.class, ""),
    RDMA_PORT("rdma.port", Integer.class, -1),
    CAPABILITY_TIMEOUT_SECONDS("capability.timeout.seconds", Integer.class, 600),
    STORAGE_DEVICE_CHECK_INTERVAL_MS("storage.device.check.interval.ms", Integer.class, 60000),
    NOATIME("noatime", Boolean.class, false),
    ENABLED_NETWORKS("enabled.networks", String.class, ""),
    MAIL_SMTP_HOST("mail.smtp.host", String.class, ""),
    MAIL_SMTP_PORT("mail.smtp.port", Integer.class, 25),
    MAIL_SMTP_USERNAME("mail.smtp.username", String.class, ""),
    MAIL_SMTP_PASSWORD("mail.smtp.password", String.class, ""),
    MAIL_SMTP_USETLS("mail.smtp.usetls", Boolean.class, false),
    MAIL_SMTP_DEFAULT_SENDER("mail.smtp.default.sender", String.class, ""),
    USER_AUTHENTICATOR("user.authenticator", String.class, ""),
    LDAP_URL("ldap.url", String.class, ""),
    LDAP_BASE_DN("ldap.base.dn", String.class, ""),
    KEYSTONE_HOST("keystone.host", String.class, ""),
    KEYSTONE_PORT("keystone.port", Integer.class, 5000),
    KEYSTONE_ADMIN_ID("keystone.admin.id", String.class, ""),
    KEYSTONE_ADMIN_PASSWORD("keystone.admin.password", String.class, ""),
    QNS_ID("qns.id", String.class, ""),
    QNS_SECRET("qns.secret", String.class, ""),
    DNS_PORT("dns.port", Integer.class, 0),
    LICENSE_KEY("license.key", String.class, ""),
    API_PORT("api.port", Integer.class, 8080),
    API_SECURE_PORT("api.secure.port", Integer.class, 8443),
    API_ADDRESSES("api.addresses", InetAddress[].class, null),
    API_CA("api.ssl.ca", String.class, ""),
    API_CERT("api.ssl.cert", String.class, ""),
    API_KEY("api.ssl.key", String.class, ""),
    API_PKCS12("api.ssl.pkcs12", String.class, ""),
    API_REDIRECT_TO_HTTPS("api.redirect.to.https", Boolean.class, false),
    WEBCONSOLE_PORT("webconsole.port", Integer.class, 8088),
    WEBCONSOLE_SECURE_PORT("webconsole.secure.port", Integer.class, 8444),
    WEBCONSOLE_ADDRESSES("webconsole.addresses", InetAddress[].class, null),
    WEBCONSOLE_CA("webconsole.ssl.ca", String.class, ""),
    WEBCONSOLE_CERT("webconsole.ssl.cert", String.class, ""),
    WEBCONSOLE_KEY("webconsole.ssl.key", String.class, ""),
    WEBCONSOLE_PKCS12("webconsole.ssl.pkcs12", String.class, ""),
    WEBCONSOLE_REDIRECT_TO_HTTPS("webconsole.redirect.to.https", Boolean.class, false),
    WEBCONSOLE_JETTY_TEMP_DIR("webconsole.jetty.temp.dir", String.class, null),
    S3_PORT("s3.port", Integer.class, 9000),
    S3_SECURE_PORT("s3.secure.port", Integer.class, 9443),
    S3_ADDRESSES("s3.addresses", InetAddress[].class, null),
    S3_CA("s3.ssl.ca", String.class, ""),
    S3_CERT("s3.ssl.cert", String.class, ""),
    S3_KEY("s3.ssl.key", String.class, ""),
    S3_PKCS12("s3.ssl.pkcs12", String.class, ""),
    S3_REDIRECT_TO_HTTPS("s3.redirect.to.https", Boolean.class, false),
    /**
     * A String default can be non-empty text, as here and for SERVICE_NETWORKS and
     * S3_LDAP_USER_RDN_ATTRIBUTE_NAME.
     */
    S3_HOSTNAME_LIST("s3.hostname.list", String.class, "localhost"),
    S3_EXCLUSIVE_VOLUME_BUCKET_ONLY("s3.exclusive.volume.bucket.only", Boolean.class, false),
    S3_PASSWD("s3.passwd", String.class, ""),
    S3_KEYSTONE_HOST("s3.keystone.host", String.class, ""),
    S3_KEYSTONE_USER("s3.keystone.user", String.class, ""),
    S3_KEYSTONE_PASSWORD("s3.keystone.password", String.class, ""),
    S3_KEYSTONE_PROJECT("s3.keystone.project", String.class, ""),
    S3_KEYSTONE_ALTERNATIVE_MAPPING("s3.keystone.alternative.mapping", Boolean.class, false),
    S3_KEYSTONE_USE_SSL("s3.keystone.use.ssl", Boolean.class, false),
    S3_KEYSTONE_PKCS12("s3.keystone.ssl.pkcs12", String.class, ""),
    S3_KEYSTONE_CA("s3.keystone.ssl.ca", String.class, ""),
    S3_KEYSTONE_CERT("s3.keystone.ssl.cert", String.class, ""),
    S3_KEYSTONE_KEY("s3.keystone.ssl.key", String.class, ""),
    S3_LDAP_URL("s3.ldap.url", String.class, ""),
    S3_LDAP_BASE_DN("s3.ldap.base.dn", String.class, ""),
    S3_LDAP_BIND_USER_DN("s3.ldap.bind.user.dn", String.class, ""),
    S3_LDAP_BIND_USER_SECRET("s3.ldap.bind.user.secret", String.class, ""),
    S3_LDAP_USER_RDN_ATTRIBUTE_NAME("s3.ldap.user.rdn.attribute.name", String.class, "uid"),
    S3_LDAP_REFERRAL_FOLLOW("s3.ldap.referral.follow", Boolean.class, false),
    S3_LDAP_USE_SSL("s3.ldap.use.ssl", Boolean.class, false),
    S3_LDAP_PKCS12("s3.ldap.ssl.pkcs12", String.class, ""),
    S3_LDAP_CA("s3.ldap.ssl.ca", String.class, ""),
    S3_LDAP_CERT("s3.ldap.ssl.cert", String.class, ""),
    S3_LDAP_KEY("s3.ldap.ssl.key", String.class, ""),
    S3_BROWSER_BUCKET_NAME("s3.browser.bucket.name", String.class, ""),
    /**
     * The last constant ends with the semicolon that closes the constant list, so a new key goes
     * before it, followed by a comma.
     */
    S3_ACCESS_LOG_ENABLE("s3.access.log.enable", Boolean.class, false);

    /**
     * The exact name that forPropertyString matches and toString returns.
     */
    private final String propertyString;
    private final Class<?> type;
    /**
     * Declared as Object so one field can hold an Integer, Boolean or String default, or null.
     */
    private final Object defaultValue;

    /**
     * Nothing checks that defaultValue is an instance of type; keeping them matched is left to
     * each constant's declaration.
     */
    PathResolver(String propertyString, Class<?> type, Object defaultValue) {
        this.propertyString = propertyString;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /** The name of the setting in the configuration file. */
    public String getPropertyString() {
        return propertyString;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The key of a property name, or null for a name that is no setting. */
    public static PathResolver forPropertyString(String name) {
        // Scans values(), which is a fresh array copy on each call, and returns the first exact,
        // case-sensitive match, so "DEBUG.LEVEL" gives null. A null name matches nothing, because
        // equals(null) is false, and also gives null.
        for (PathResolver key : values()) {
            if (key.propertyString.equals(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Returns the property name, not the constant name. Use name() for the constant name, which is
     * what valueOf expects.
     */
    @Override
    public String toString() {
        return propertyString;
    }
}
