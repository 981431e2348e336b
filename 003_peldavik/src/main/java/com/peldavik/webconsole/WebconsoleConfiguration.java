/*
 * Validates and reads the webconsole's settings on top of ServiceConfig. checkConfig runs once on
 * freshly loaded properties: it checks the listed keys, settles port clashes between the http, rpc
 * and webconsole ports by rewriting one port and logging a warning, rejects a clash between the
 * plain and secure webconsole ports, and checks the TLS file settings. The getters then serve
 * WebconsoleService. isHttpsEnabled decides whether HTTPS connectors, the HTTPS redirect and an
 * HTTPS registry endpoint are used, and createHttpsSslConfig builds the matching SslConfig.
 */
package com.peldavik.webconsole;

import com.google.common.base.Strings;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;

public class WebconsoleConfiguration extends ServiceConfig {


    /**
     * Keys handed to checkParameters before any port is compared, so a failed check returns false
     * before any port is rewritten.
     */
    final PathResolver[] SETTING_KEYS = new PathResolver[] {
            PathResolver.RPC_PORT,
            PathResolver.HTTP_PORT,
            PathResolver.WEBCONSOLE_PORT,
            PathResolver.WEBCONSOLE_SECURE_PORT,
            PathResolver.WEBCONSOLE_ADDRESSES,
            PathResolver.WEBCONSOLE_CA,
            PathResolver.WEBCONSOLE_CERT,
            PathResolver.WEBCONSOLE_KEY,
            PathResolver.WEBCONSOLE_PKCS12,
            PathResolver.WEBCONSOLE_REDIRECT_TO_HTTPS,
            PathResolver.WEBCONSOLE_JETTY_TEMP_DIR,
            PathResolver.UUID};

    public WebconsoleConfiguration(ServiceProperties properties) {
        super(properties);
    }

    /**
     * Returns false on the first fatal problem. Otherwise it returns true, possibly after changing
     * the http, rpc or webconsole port, so port getters should be read only after this call.
     */
    public boolean checkConfig() {
        if (!checkParameters(SETTING_KEYS)) {
            return false;
        }

        int defaultRpcPort = ServiceConfigurator.defaultRpcPort("webconsole");
        int defaultHttpPort = ServiceConfigurator.defaultHttpPort("webconsole");

        // Example: http.port and webconsole.port are both 8080 and the default http port is 9000.
        // Then http.port becomes 9000. If http.port already equals the default, the other branch
        // runs instead.
        if ((getHttpPort() == getWebconsolePort()) && (getHttpPort() != defaultHttpPort)) {
            setHttpPort(defaultHttpPort);
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and http.port! Changed http.port to %d. Please check your configuration file.",
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    defaultHttpPort);
        } else if (getHttpPort() == getWebconsolePort()) {
            // The default value comes back untyped, so it is cast to Integer and unboxed for the
            // int setter.
            setWebconsolePort((Integer) PathResolver.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and http.port! Changed %s to %d. Please check your configuration file.",
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    PathResolver.WEBCONSOLE_PORT.getDefaultValue());
        }

        // Runs after the http check, so a webconsole port that was just reset to its default is
        // compared against the rpc port here as well. The listen port is rewritten, and the
        // warning reports it as rpc.port.
        if ((getRpcPort() == getWebconsolePort()) && (getRpcPort() != defaultRpcPort)) {
            setListenPort(defaultRpcPort);
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and rpc.port! Changed rpc.port to %d. Please check your configuration file.",
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    defaultRpcPort);
        } else if (getRpcPort() == getWebconsolePort()) {
            setWebconsolePort((Integer) PathResolver.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and rpc.port! Changed %s to %d. Please check your configuration file.",
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    PathResolver.WEBCONSOLE_PORT.getPropertyString(),
                    PathResolver.WEBCONSOLE_PORT.getDefaultValue());
        }

        // Unlike the other clashes, this one is not repaired and fails the check. It is tested
        // whether or not HTTPS is enabled.
        if (getWebconsolePort() == getSecurePort()) {
            Logging.logMessage(Logging.LEVEL_ERROR,
                    this,
                    "Port collision for " + PathResolver.WEBCONSOLE_PORT + " and "
                            + PathResolver.WEBCONSOLE_SECURE_PORT + "! Please check "
                            + "your configuration file.");
            return false;
        }

        // Validate the TLS file settings
        if (!checkSslParameters(PathResolver.WEBCONSOLE_PKCS12,
                        PathResolver.WEBCONSOLE_CA,
                        PathResolver.WEBCONSOLE_CERT,
                        PathResolver.WEBCONSOLE_KEY)) {
            return false;
        }

        // Only logged at info level. A redirect flag without HTTPS does not fail the check.
        if (isRedirectToHttps() && !isHttpsEnabled()) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "HTTPs has not been configured. The parameter '%s' has no effect.",
                    PathResolver.WEBCONSOLE_REDIRECT_TO_HTTPS
                            .getPropertyString());
        }
        return true;
    }

    public int getWebconsolePort() {
        return getValue(PathResolver.WEBCONSOLE_PORT);
    }

    public int getSecurePort() {
        return getValue(PathResolver.WEBCONSOLE_SECURE_PORT);
    }

    public InetAddress[] getWebconsoleAddresses() {
        return getValue(PathResolver.WEBCONSOLE_ADDRESSES);
    }

    public String getJettyTempDir() {
        return getValue(PathResolver.WEBCONSOLE_JETTY_TEMP_DIR);
    }

    public boolean isRedirectToHttps() {
        return getValue(PathResolver.WEBCONSOLE_REDIRECT_TO_HTTPS);
    }

    /**
     * HTTPS is enabled if a CA and either a PKCS12 file or a cert/key pair are configured.
     */
    public boolean isHttpsEnabled() {
        // Example: CA set, PKCS12 empty, cert set, key empty gives false. The same CA with a
        // PKCS12 path gives true, whatever cert and key hold.
        return !Strings.isNullOrEmpty(getCaPath())
                && (!Strings.isNullOrEmpty(getPkcs12Path()) ||
                (!Strings.isNullOrEmpty(getCertPath()) &&
                        !Strings.isNullOrEmpty(getKeyPath())));
    }

    public SslConfig createHttpsSslConfig() {
        if (isHttpsEnabled()) {
            // When both a PKCS12 file and a cert/key pair are set, the PKCS12 file wins.
            if (!Strings.isNullOrEmpty(getPkcs12Path())) {
                return new SslConfig(getCaPath(), getPkcs12Path(),
                        SslEndpointType.SERVER);
            } else {
                return new SslConfig(getCaPath(), getCertPath(),
                        getKeyPath(), SslEndpointType.SERVER);
            }
        }
        // Returned when HTTPS is off. WebconsoleService only calls this inside its isHttpsEnabled
        // branch.
        return null;
    }

    private String getPkcs12Path() {
        return getValue(PathResolver.WEBCONSOLE_PKCS12);
    }

    private String getCaPath() {
        return getValue(PathResolver.WEBCONSOLE_CA);
    }

    private String getCertPath() {
        return getValue(PathResolver.WEBCONSOLE_CERT);
    }

    private String getKeyPath() {
        return getValue(PathResolver.WEBCONSOLE_KEY);
    }

    /**
     * Used only by checkConfig to resolve a port clash.
     */
    private void setWebconsolePort(int port) {
        setValue(PathResolver.WEBCONSOLE_PORT, port);
    }

}
