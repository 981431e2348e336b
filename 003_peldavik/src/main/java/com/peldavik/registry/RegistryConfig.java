/*
 * Wraps the loaded service properties with registry-specific access. checkConfig validates a fixed
 * list of keys through the base class, and getDatabaseDirectory picks where the database lives.
 * The getters read values by PathResolver key through getValue. The properties are also kept in a
 * field, so the database setting, a plain name rather than a PathResolver key, can be read
 * directly.
 */
package com.peldavik.registry;

import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;

public class RegistryConfig extends ServiceConfig {
    /**
     * Keys handed to checkParameters by checkConfig; a new setting that must pass that check has
     * to be added here.
     */
    private final PathResolver[] keys = {
            PathResolver.DEBUG_LEVEL,
            PathResolver.RPC_PORT,
            PathResolver.HTTP_PORT,
            PathResolver.RPC_ADDRESSES,
            PathResolver.CA,
            PathResolver.PKCS12,
            PathResolver.CERT,
            PathResolver.KEY,
            PathResolver.UUID,
            PathResolver.ADMIN_PASSWORD,
            PathResolver.PUBLIC_IP,
            PathResolver.MAIL_SMTP_HOST,
            PathResolver.MAIL_SMTP_PORT,
            PathResolver.MAIL_SMTP_USERNAME,
            PathResolver.MAIL_SMTP_PASSWORD,
            PathResolver.MAIL_SMTP_USETLS,
            PathResolver.MAIL_SMTP_DEFAULT_SENDER,
            PathResolver.ENABLED_NETWORKS,
            PathResolver.USER_AUTHENTICATOR,
            PathResolver.LDAP_URL,
            PathResolver.LDAP_BASE_DN,
            PathResolver.KEYSTONE_HOST,
            PathResolver.KEYSTONE_PORT,
            PathResolver.KEYSTONE_ADMIN_ID,
            PathResolver.KEYSTONE_ADMIN_PASSWORD,
            PathResolver.QNS_ID,
            PathResolver.QNS_SECRET,
            PathResolver.DNS_PORT,
            PathResolver.LICENSE_KEY,
    };


    /** The setting naming the directory of the registry database. */
    static final String DATABASE_DIR = "registry.database.dir";
    /** The database directory without that setting, below the working directory. */
    static final String DEFAULT_DATABASE_DIR = "registry-db";

    /**
     * The same object given to the superclass, kept for reading settings that have no PathResolver
     * key.
     */
    private final ServiceProperties properties;

    public RegistryConfig(ServiceProperties conf) {
        super(conf);
        this.properties = conf;
    }

    /**
     * The directory the registry keeps its database in: the registry.database.dir setting, else
     * "registry" below the test device directory when one is set, else registry-db below the
     * working directory.
     */
    public java.io.File getDatabaseDirectory() {
        String dir = properties.getProperty(DATABASE_DIR);
        // Example: a value of "  /data/reg " gives the directory /data/reg, while an empty or
        // whitespace-only value falls through to the next choice.
        if (dir != null && !dir.trim().isEmpty()) {
            return new java.io.File(dir.trim());
        }
        if (getTestDeviceDir() != null) {
            return new java.io.File(getTestDeviceDir(), "registry");
        }
        // A relative path, so it resolves against the process working directory when used.
        return new java.io.File(DEFAULT_DATABASE_DIR);
    }

    public boolean checkConfig() {
        // Returns the base class's verdict; RegistryService halts the process with status 1 when
        // it is false.
        return super.checkParameters(keys);
    }


    public int getCapabilityTimeoutSeconds() {
        return (int) getValue(PathResolver.CAPABILITY_TIMEOUT_SECONDS);
    }

    public String getEnabledNetworks() {
         return (String) getValue(PathResolver.ENABLED_NETWORKS);
    }

    /**
     * The mail getters return the SMTP settings listed in keys; each returns getValue's result
     * cast to the getter's type.
     */
    public String getMailSmtpHost() {
        return (String) getValue(PathResolver.MAIL_SMTP_HOST);
    }

    public int getMailSmtpPort() {
        return (int) getValue(PathResolver.MAIL_SMTP_PORT);
    }

    public String getMailSmtpUsername() {
        return (String) getValue(PathResolver.MAIL_SMTP_USERNAME);
    }

    public String getMailSmtpPassword() {
        return (String) getValue(PathResolver.MAIL_SMTP_PASSWORD);
    }

    public Boolean getMailSmtpUseTls() {
        return (Boolean) getValue(PathResolver.MAIL_SMTP_USETLS);
    }

    public String getMailSmtpDefaultSender() {
        return (String) getValue(PathResolver.MAIL_SMTP_DEFAULT_SENDER);
    }

    public String getUserAuthenticator() { return (String) getValue(PathResolver.USER_AUTHENTICATOR); }

    public String getLdapUrl() { return (String) getValue(PathResolver.LDAP_URL); }

    public String getLdapBaseDn() { return (String) getValue(PathResolver.LDAP_BASE_DN); }

    public String getKeystoneHost() { return (String) getValue(PathResolver.KEYSTONE_HOST); }

    public int getKeystonePort() { return (int) getValue(PathResolver.KEYSTONE_PORT); }

    public String getKeystoneAdminId() { return (String) getValue(PathResolver.KEYSTONE_ADMIN_ID); }

    public String getKeystoneAdminPassword() { return (String) getValue(PathResolver.KEYSTONE_ADMIN_PASSWORD); }

    public String getQnsId() { return (String) getValue(PathResolver.QNS_ID); }

    public String getQnsSecret() { return (String) getValue(PathResolver.QNS_SECRET); }

    public int getDnsPort() { return (int) getValue(PathResolver.DNS_PORT); }

    public String getLicenseKey() { return (String) getValue(PathResolver.LICENSE_KEY); }
}
