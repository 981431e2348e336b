/*
 * Wraps the API process's service properties, validates its ports and SSL settings, and offers
 * typed accessors over the value store inherited from ServiceConfig. ApiService's main calls
 * checkConfig before the service reads any getter. checkConfig first hands the listed keys to the
 * parent's parameter check. It then repairs port collisions by rewriting values through setters,
 * fails on an API/secure port clash or on bad SSL parameters, and only logs when a redirect is set
 * without SSL. isApiUsingSSL and createApiSslOptions both derive from the same four certificate
 * paths, so the listener choice and its SSL options agree.
 */
package com.peldavik.api;

import com.google.common.base.Strings;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;

public class ApiConfig extends ServiceConfig {

    /**
     * Keys passed to the parent's checkParameters at the start of checkConfig; the getters below
     * read these same keys.
     */
    final PathResolver[]
            configKeys = new PathResolver[] {
            PathResolver.HTTP_PORT,
            PathResolver.RPC_PORT,
            PathResolver.API_PORT,
            PathResolver.API_SECURE_PORT,
            PathResolver.API_ADDRESSES,
            PathResolver.API_CA,
            PathResolver.API_CERT,
            PathResolver.API_KEY,
            PathResolver.API_PKCS12,
            PathResolver.API_REDIRECT_TO_HTTPS,
            PathResolver.UUID
    };

    public ApiConfig(ServiceProperties config) {
        super(config);
    }

    public boolean checkConfig() {
        if (!super.checkParameters(configKeys)) {
            return false;
        }

        // The per-service defaults for "api" decide which side of a collision is moved.
        final int defaultRpcPort = ServiceConfigurator.defaultRpcPort("api");
        final int defaultHttpPort = ServiceConfigurator.defaultHttpPort("api");

        // check port options
        if (getHttpPort() == getApiPort() && getHttpPort() != defaultHttpPort) {
            // http.port was changed from its default, so it is the one reset. For example,
            // api.port 9000 and http.port 9000 put http.port back to its default.
            setHttpPort(defaultHttpPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! "
                    + "Changed http.port to %d. Please check your configuration file.",
                PathResolver.API_PORT.getPropertyString(), defaultHttpPort);
        } else if (getHttpPort() == getApiPort()) {
            // http.port already holds its default, so the API port moves to its own default
            // instead.
            setApiPort((Integer) PathResolver.API_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! "
                            + "Changed %s to %d. Please check your configuration file.",
                    PathResolver.API_PORT.getPropertyString(),
                    PathResolver.API_PORT.getPropertyString(),
                    PathResolver.API_PORT.getDefaultValue());
        }

        if (getRpcPort() == getApiPort() && getRpcPort() != defaultRpcPort) {
            // Same rule for rpc.port: a non-default rpc.port is reset through setListenPort,
            // otherwise the API port moves.
            setListenPort(defaultRpcPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! "
                            + "Changed rpc.port to %d. Please check your configuration file.",
                    PathResolver.API_PORT.getPropertyString(), defaultRpcPort);
        } else if (getRpcPort() == getApiPort()) {
            setApiPort((Integer) PathResolver.API_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! "
                            + "Changed %s to %d. Please check your configuration file.",
                    PathResolver.API_PORT.getPropertyString(),
                    PathResolver.API_PORT.getPropertyString(),
                    PathResolver.API_PORT.getDefaultValue());
        }

        // Unlike the collisions above, this clash is not repaired and makes checkConfig fail.
        if (getApiPort() == getApiSecurePort()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Port collision for " + PathResolver.API_PORT
                    + " and " + PathResolver.API_SECURE_PORT + "! "
                    + "Please check your configuration file.");
            return false;
        }

        // check SSL options
        if (!checkSslParameters(
            PathResolver.API_PKCS12,
            PathResolver.API_CA,
            PathResolver.API_CERT,
            PathResolver.API_KEY)) {
            return false;
        }

        // Only informational and startup continues; ApiService installs the redirect only when SSL
        // is also configured.
        if (isApiRedirectToHttps() && !isApiUsingSSL()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "HTTPs has not been configured. "
                    + "The parameter '%s' has no effect.",
                PathResolver.API_REDIRECT_TO_HTTPS.getPropertyString());
        }

        return true;
    }

    public int getApiPort() {
        return (Integer)getValue(PathResolver.API_PORT);
    }

    public int getApiSecurePort() {
        return (Integer)getValue(PathResolver.API_SECURE_PORT);
    }

    public InetAddress[] getApiAddresses() {
        return (InetAddress[])getValue(PathResolver.API_ADDRESSES);
    }

    public boolean isApiRedirectToHttps() {
        return (Boolean)getValue(PathResolver.API_REDIRECT_TO_HTTPS);
    }

    public boolean isApiUsingSSL() {
        // True only with a CA path plus either a PKCS12 path or both cert and key. For example, CA
        // set, PKCS12 empty, cert set and key empty gives false.
        return !(Strings.isNullOrEmpty(getCaPath()) || (Strings.isNullOrEmpty(getPkcs12Path())
                && (Strings.isNullOrEmpty(getCertPath()) || Strings.isNullOrEmpty(getKeyPath()))));
    }

    public com.peldavik.foundation.SslConfig createApiSslOptions() {
        if (isApiUsingSSL()) {
            // A PKCS12 path takes precedence over a cert/key pair when both are configured.
            if (!Strings.isNullOrEmpty(getPkcs12Path())) {
                return new com.peldavik.foundation.SslConfig(getCaPath(), getPkcs12Path(),
                    com.peldavik.foundation.SslEndpointType.SERVER);
            } else {
                return new com.peldavik.foundation.SslConfig(getCaPath(), getCertPath(), getKeyPath(),
                    com.peldavik.foundation.SslEndpointType.SERVER);
            }
        } else {
            // ApiService calls this only inside its isApiUsingSSL branch, so this null is not
            // passed to a listener there.
            return null;
        }
    }

    private String getPkcs12Path() {
        return (String)getValue(PathResolver.API_PKCS12);
    }

    private String getCaPath() {
        return (String)getValue(PathResolver.API_CA);
    }

    private String getCertPath() {
        return (String)getValue(PathResolver.API_CERT);
    }

    private String getKeyPath() {
        return (String)getValue(PathResolver.API_KEY);
    }

    /**
     * Private: only checkConfig's collision handling rewrites the API port.
     */
    private void setApiPort(int port) {
        setValue(PathResolver.API_PORT, port);
    }
}
