package com.peldavik.registry;

import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;

public class RegistryConfig extends ServiceConfig {
    /**
     * These keys are validated by checkConfig(). Getters for keys not listed here, such as
     * CAPABILITY_TIMEOUT_SECONDS, read values that were never validated.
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


    public RegistryConfig(ServiceProperties conf) {
        super(conf);
    }

    /**
     * A false result makes RegistryService halt with exit code 1.
     */
    public boolean checkConfig() {
        return super.validate(keys);
    }


    public int getCapabilityTimeoutSeconds() {
        // The int getters unbox the stored value, so an unset value throws a NullPointerException
        // instead of returning a default.
        return (int) get(PathResolver.CAPABILITY_TIMEOUT_SECONDS);
    }

    public String getEnabledNetworks() {
         return (String) get(PathResolver.ENABLED_NETWORKS);
    }

    public String getMailSmtpHost() {
        return (String) get(PathResolver.MAIL_SMTP_HOST);
    }

    public int getMailSmtpPort() {
        return (int) get(PathResolver.MAIL_SMTP_PORT);
    }

    public String getMailSmtpUsername() {
        return (String) get(PathResolver.MAIL_SMTP_USERNAME);
    }

    public String getMailSmtpPassword() {
        return (String) get(PathResolver.MAIL_SMTP_PASSWORD);
    }

    /**
     * This returns the boxed value, so callers must handle null when it is unset.
     */
    public Boolean getMailSmtpUseTls() {
        return (Boolean) get(PathResolver.MAIL_SMTP_USETLS);
    }

    public String getMailSmtpDefaultSender() {
        return (String) get(PathResolver.MAIL_SMTP_DEFAULT_SENDER);
    }

    public String getUserAuthenticator() { return (String) get(PathResolver.USER_AUTHENTICATOR); }

    public String getLdapUrl() { return (String) get(PathResolver.LDAP_URL); }

    public String getLdapBaseDn() { return (String) get(PathResolver.LDAP_BASE_DN); }

    public String getKeystoneHost() { return (String) get(PathResolver.KEYSTONE_HOST); }

    public int getKeystonePort() { return (int) get(PathResolver.KEYSTONE_PORT); }

    public String getKeystoneAdminId() { return (String) get(PathResolver.KEYSTONE_ADMIN_ID); }

    public String getKeystoneAdminPassword() { return (String) get(PathResolver.KEYSTONE_ADMIN_PASSWORD); }

    public String getQnsId() { return (String) get(PathResolver.QNS_ID); }

    public String getQnsSecret() { return (String) get(PathResolver.QNS_SECRET); }

    public int getDnsPort() { return (int) get(PathResolver.DNS_PORT); }

    public String getLicenseKey() { return (String) get(PathResolver.LICENSE_KEY); }
}
