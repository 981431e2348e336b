/*
 * Holds the S3 proxy's settings on top of ServiceConfig, storing each value under a PathResolver
 * key through the inherited getValue and setValue. The constructor chooses the authentication type
 * from the loaded properties. applyConfig can then overlay values from a registry S3ProxyConfig
 * message, and checkConfig validates the result, rewriting colliding ports as it goes. The TLS
 * helpers combine CA, PKCS#12, certificate and key paths into SslConfig objects for the S3 server,
 * the Keystone client and the LDAP client. The LDAP attribute mapping, group RDNs and connection
 * security are kept in fields that only applyConfig fills.
 */
package com.peldavik.s3;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient$Encryption;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

public class S3ProxyConfiguration extends ServiceConfig {

  public S3ProxyConfiguration(ServiceProperties config) {
    super(config);
    


    // Keystone takes precedence over LDAP, which takes precedence over the password file: with
    // Keystone host, user and password all set, the type is KEYSTONE even if an LDAP URL and base
    // DN are also present. The choice is made once here, and applyConfig changes it only when its
    // message carries an explicit authentication type.
    if (isKeystoneConfigured()) {
      authType = GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.KEYSTONE;
    } else if (isLdapConfigured()) {
      authType = GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.LDAP;
    } else {
      authType = GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.PASSWORD_FILE;
    }
  }

  /**
   * The key list that checkConfig hands to the inherited checkParameters as its first step.
   */
  private final PathResolver[] configKeys = new PathResolver[] {
      PathResolver.RPC_PORT, PathResolver.HTTP_PORT,

      // S3
      PathResolver.S3_PORT, PathResolver.S3_SECURE_PORT, PathResolver.S3_ADDRESSES,
      PathResolver.S3_CA, PathResolver.S3_CERT, PathResolver.S3_KEY,
      PathResolver.S3_PKCS12, PathResolver.S3_REDIRECT_TO_HTTPS,
      PathResolver.S3_HOSTNAME_LIST, PathResolver.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY,

      PathResolver.S3_PASSWD,

      // Keystone
      PathResolver.S3_KEYSTONE_HOST, PathResolver.S3_KEYSTONE_USER,
      PathResolver.S3_KEYSTONE_PASSWORD, PathResolver.S3_KEYSTONE_PROJECT,
      PathResolver.S3_KEYSTONE_ALTERNATIVE_MAPPING, PathResolver
          .S3_KEYSTONE_USE_SSL, PathResolver.S3_KEYSTONE_PKCS12, PathResolver
          .S3_KEYSTONE_CA, PathResolver.S3_KEYSTONE_CERT, PathResolver
          .S3_KEYSTONE_KEY,

      // LDAP
      PathResolver.S3_LDAP_URL, PathResolver.S3_LDAP_BASE_DN, PathResolver
          .S3_LDAP_BIND_USER_DN, PathResolver.S3_LDAP_BIND_USER_SECRET,
      PathResolver.S3_LDAP_USER_RDN_ATTRIBUTE_NAME, PathResolver
          .S3_LDAP_REFERRAL_FOLLOW, PathResolver.S3_LDAP_USE_SSL, PathResolver
          .S3_LDAP_PKCS12, PathResolver.S3_LDAP_CA, PathResolver.S3_LDAP_CERT,
      PathResolver.S3_LDAP_KEY,

      PathResolver.S3_BROWSER_BUCKET_NAME, PathResolver.S3_ACCESS_LOG_ENABLE,
      PathResolver.UUID
  };

  /**
   * Set by the constructor from the properties and replaced later only by an authentication type
   * present in applyConfig's message.
   */
  private GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType authType;

  /**
   * Returns false at the first failing step, and only in these cases: the parameter check fails,
   * the S3 HTTP and HTTPS ports are equal, an SSL group fails, or no hostnames are set. Collisions
   * of the S3 port with the HTTP or RPC port are repaired in place with a warning, so the stored
   * ports may differ after the call.
   */
  public boolean checkConfig() {

    if (!super.checkParameters(configKeys)) {
      return false;
    }
    
    // check for port conflicts
    final int defaultS3Port = ServiceConfigurator.defaultRpcPort("s3");
    final int defaultS3HttpPort = ServiceConfigurator.defaultHttpPort("s3");
    // Moves whichever side is not already at its default. For example, if http.port and the S3
    // port are both P and P is not the default HTTP port, http.port becomes the default. If P
    // already is the default HTTP port, the S3 port is reset to its own default instead.
    if (getHttpPort() == getS3Port() && getHttpPort() != defaultS3HttpPort) {
            setHttpPort(defaultS3HttpPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for " 
                    + "%s and http.port! Changed http.port to %d. Please check your configuration file.",
                    PathResolver.S3_PORT.getPropertyString(),
                    defaultS3HttpPort);
    } else if  (getHttpPort() == getS3Port()) {
            // Reached only when http.port already holds the default HTTP port, so moving it again
            // would not resolve the clash.
            setS3Port((Integer) PathResolver.S3_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for " 
                    + "%s and http.port! Changed %s to %d. Please check your configuration file.",
                    PathResolver.S3_PORT.getPropertyString(),
                    PathResolver.S3_PORT.getPropertyString(),
                    PathResolver.S3_PORT.getDefaultValue());
    }
    // Same rule for the RPC side: the RPC port moves to the default S3 RPC port through
    // setListenPort unless it already holds that default, in which case the S3 port is reset.
    if (getRpcPort() == getS3Port() && getRpcPort() != defaultS3Port) {
            setListenPort(defaultS3Port);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for" 
                    + " %s and rpc.port! Changed rpc.port to %d. Please check your configuration file.",
                    PathResolver.S3_PORT.getPropertyString(),
                    defaultS3Port);
    } else if (getRpcPort() == getS3Port()) {
            setS3Port((Integer) PathResolver.S3_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for" 
                    + " %s and rpc.port! Changed %s to %d. Please check your configuration file.",
                    PathResolver.S3_PORT.getPropertyString(),
                    PathResolver.S3_PORT.getPropertyString(),
                    PathResolver.S3_PORT.getDefaultValue());
    }
    // Tested after the repairs above, which may have reset the S3 port to its default. This clash
    // has no automatic repair and fails the check.
    if  (getS3Port() == getS3SecurePort()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Port collision between http (%d) and https port (%d)!" 
                    + " Please check your configuration file.",
                    getS3Port(), getS3SecurePort());
            return false;
    }

    // Each SSL group (S3 server, Keystone client, LDAP client) is passed to the inherited
    // checkSslParameters with its PKCS#12, CA, certificate and key keys. The first group that
    // fails ends the check.
    if (!checkSslParameters(PathResolver.S3_PKCS12,
        PathResolver.S3_CA,
        PathResolver.S3_CERT, PathResolver.S3_KEY)) return false;
    
        if (!checkSslParameters(PathResolver.S3_KEYSTONE_PKCS12,
                PathResolver.S3_KEYSTONE_CA,
                PathResolver.S3_KEYSTONE_CERT,
                PathResolver.S3_KEYSTONE_KEY)) return false;
    
        if (!checkSslParameters(PathResolver.S3_LDAP_PKCS12,
                PathResolver.S3_LDAP_CA,
                PathResolver.S3_LDAP_CERT,
                PathResolver.S3_LDAP_KEY)) return false;

    // Redirect without HTTPS material is only reported at info level and does not fail the check.
    if (isRedirectToHttps()) {
      if (!isHttpsConfigured()) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "HTTPs has not been configured. The parameter '%s' has no effect.",
            PathResolver.S3_REDIRECT_TO_HTTPS.getPropertyString());
      }
    }

    // A missing password file logs an error but still lets the check succeed. An unset password
    // path is not reported at all.
    if (authType == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.PASSWORD_FILE) {
      // check for Keystone and LDAP first. If any of them is
      // configured, the password file is not necessary for authentication.
      if (!isKeystoneConfigured() && !isLdapConfigured()) {
        if (hasPasswd() && !(new File(getS3Passwd()).exists())) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "S3 password file '%s' does not " +
              "exist.", getS3Passwd());
        }
      }
    }

    // At least one hostname is required. hasHostnames treats a null or empty comma-joined value as
    // missing.
    if (!hasHostnames()) {
      return false;
    }
    return true;
  }

  /**
   * Overlays registry values onto the current ones; a null message leaves everything unchanged.
   * Only fields present in the message (and, for ports, positive) replace stored values, so
   * anything absent keeps what the properties supplied. Keystone and LDAP are exclusive here: when
   * the message has Keystone settings, its LDAP settings are ignored.
   */
  public void applyConfig(GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig cfg) {
    if (cfg == null) {
      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
          "No S3 configuration found in Registry, using any values from " +
          "/etc/peldavik/s3.cfg");
      return;
    }
    // A port of zero or less counts as unset and leaves the existing port; the HTTPS port below
    // follows the same rule.
    if (cfg.hasHttpPort() && cfg.getHttpPort() > 0) {
      setS3Port(cfg.getHttpPort());
    }

    if (cfg.hasHttpsPort() && cfg.getHttpsPort() > 0) {
      setS3SecurePort(cfg.getHttpsPort());
    }

    if (cfg.hasRedirectToHttps()) {
      setRedirectToHttps(cfg.getRedirectToHttps());
    }

    // An empty list keeps the stored hostnames; otherwise the whole list is replaced, not merged.
    if (cfg.getHostnameCount() > 0) {
      List<String> hostnames = cfg.getHostnameList();
      setHostnames(hostnames.toArray(new String[hostnames.size()]));
    }

    if (cfg.hasKeystone()) {
      GLOBALCONFIGURATION$SystemConfiguration$KeystoneConfig keystone = cfg.getKeystone();
      // The host is stored as "hostname:port", e.g. hostname kshost with port 5000 becomes
      // "kshost:5000". isKeystoneConfigured then also depends on the user and password written
      // next.
      setKeystoneHost(keystone.getHostname() + ":" + keystone.getPort());
      setKeystoneUser(keystone.getAdminUserId());
      setKeystonePassword(keystone.getAdminPassword());
      setKeystoneProject(keystone.getAdminProject());
      setKeystoneAlternativeMapping(keystone.getAlternativeMapping());
    } else if (cfg.hasLdap()) {
      GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig ldap = cfg.getLdap();

      setLdapUrl(ldap.getUrl());
      setLdapBaseDn(ldap.getBaseDn());
      setLdapBindUserDn(ldap.getBindUserDn());
      setLdapBindUserSecret(ldap.getBindPassword());
      setLdapUserRdnAttributeName(ldap.getUserRdnAttributeName());
      setLdapReferralFollow(ldap.getReferralFollow());
      // Group RDNs are replaced only by a non-empty list, so an empty list in the message keeps
      // any earlier value, which is null until first set.
      if (ldap.getGroupRdnCount() > 0) {
        this.groupRdns = ldap.getGroupRdnList();
      }
      // TLS material is copied only when the message says something about transport security. In
      // that case all four paths are overwritten, so unset path fields take the message's default
      // values.
      if (ldap.hasConnectionSecurity() || ldap.hasLdapUseSsl()) {
        if (ldap.hasConnectionSecurity()) {
          this.connectionSecurity = ldap.getConnectionSecurity();
        }
        if (ldap.hasLdapUseSsl()) {
          setLdapUseSsl(ldap.getLdapUseSsl());
        }
        setLdapPkcs12(ldap.getLdapPkcs12ContainerOrFile());
        setLdapCert(ldap.getLdapCertContainerOrFile());
        setLdapKey(ldap.getLdapKeyContainerOrFile());
        setLdapCa(ldap.getLdapCaContainerOrFile());
      }
      // Without a mapping in the message the field keeps its earlier value, which is null until
      // first set, and each attribute getter then returns null.
      if (ldap.hasLdapAttributesMapping()) {
        this.ldapAttributesMapping = ldap.getLdapAttributesMapping();
      }
    }

    // This is the only place authType changes after construction. Writing Keystone or LDAP values
    // above does not by itself switch it.
    if (cfg.hasAuthenticationType()) {
      authType = cfg.getAuthenticationType();
    }

    // Tested through the byte form, so an empty name leaves the stored bucket name untouched.
    if (!cfg.getBrowserBucketNameBytes().isEmpty()) {
      setBrowserBucketName(cfg.getBrowserBucketName());
    }

    if(cfg.hasExclusiveVolumeBucketsOnly()){
        setExclusiveVolumeBucketOnly(cfg.getExclusiveVolumeBucketsOnly());
    }
    
    if(cfg.hasEnableAccessLog()){
      setAccessLogEnabled(cfg.getEnableAccessLog());
    }
  }
  
  /**
   * These three LDAP fields are set only by applyConfig and stay null until it supplies them.
   */
  private GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping ldapAttributesMapping;

  private List groupRdns;

  private GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity connectionSecurity;

  /**
   * Returns null both when no mapping was applied and when the mapping lacks a group search, so a
   * caller cannot tell those cases apart.
   */
  public GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$LdapAttributesMapping$GroupSearch getGroupSearch() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasGroupSearch()) {
      return ldapAttributesMapping.getGroupSearch();
    }
    return null;
  }
  
    /**
     * The list exactly as given by the message; it is null if applyConfig never saw a non-empty
     * group RDN list.
     */
    public List getGroupRdns() {
        return groupRdns;
    }

  /**
   * Null unless the registry message carried a connection security value. When it is null,
   * toLdapEncryption falls back to the URL and the flags.
   */
  public GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity getConnectionSecurity() {
    return connectionSecurity;
  }

  /**
   * Like each attribute getter below, this returns the mapped name only when a mapping exists and
   * has that field set, and null otherwise.
   */
  public String getUserObjectClass() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasUserObjectClass()) {
      return ldapAttributesMapping.getUserObjectClass();
    }
    return null;
  }

  public String getAccessKeyObjectClass() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeyObjectClass()) {
      return ldapAttributesMapping.getAccessKeyObjectClass();
    }
    return null;
  }

  public String getAccessKeyIdAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeyIdAttribute()) {
      return ldapAttributesMapping.getAccessKeyIdAttribute();
    }
    return null;
  }

  public String getAccessKeySecretAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeySecretAttribute()) {
      return ldapAttributesMapping.getAccessKeySecretAttribute();
    }
    return null;
  }

  public String getAccessKeyMemberUidAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeyMemberUidAttribute()) {
      return ldapAttributesMapping.getAccessKeyMemberUidAttribute();
    }
    return null;
  }

  public String getAccessKeyExpirationAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeyExpirationAttribute()) {
      return ldapAttributesMapping.getAccessKeyExpirationAttribute();
    }
    return null;
  }

  public String getAccessKeyTenantAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasAccessKeyTenantAttribute()) {
      return ldapAttributesMapping.getAccessKeyTenantAttribute();
    }
    return null;
  }

  public String getEmailAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasEmailAttribute()) {
      return ldapAttributesMapping.getEmailAttribute();
    }
    return null;
  }

  public String getUidAttribute() {
    if (ldapAttributesMapping != null && ldapAttributesMapping.hasUidAttribute()) {
      return ldapAttributesMapping.getUidAttribute();
    }
    return null;
  }
  
  /*
   * S3 REST-API
   */
  public int getS3Port() {
    // The cast unboxes the Object from getValue, so the key must hold an Integer. The boolean
    // getters below rely on the same unboxing.
    return (int) getValue(PathResolver.S3_PORT);
  }

  public int getS3SecurePort() {
    return (int) getValue(PathResolver.S3_SECURE_PORT);
  }

  public void setS3SecurePort(int s3port) {
    setValue(PathResolver.S3_SECURE_PORT, s3port);
  }

  public InetAddress[] getS3Addresses() {
    return (InetAddress[]) getValue(PathResolver.S3_ADDRESSES);
  }

  public void setS3Addresses(InetAddress[] addresses) {
    setValue(PathResolver.S3_ADDRESSES, addresses);
  }

  public void setS3Port(int s3port) {
    setValue(PathResolver.S3_PORT, s3port);
  }

  public GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType getAuthenticationType() {
    return authType;
  }

  public String getS3Passwd() {
    return (String) getValue(PathResolver.S3_PASSWD);
  }

  /**
   * An empty path counts as having no password file.
   */
  public boolean hasPasswd() {
    return !Strings.isNullOrEmpty(getS3Passwd());
  }

  /**
   * The project is not required: host, user and password suffice.
   */
  public boolean isKeystoneConfigured() {
    return !Strings.isNullOrEmpty(getKeystoneHost())
        && !Strings.isNullOrEmpty(getKeystoneUser())
        && !Strings.isNullOrEmpty(getKeystonePassword());
  }

  public String getKeystoneHost() {
    return (String) getValue(PathResolver.S3_KEYSTONE_HOST);
  }

  public void setKeystoneHost(String host) {
    setValue(PathResolver.S3_KEYSTONE_HOST, host);
  }

  public String getKeystoneUser() {
    return (String) getValue(PathResolver.S3_KEYSTONE_USER);
  }

  public void setKeystoneUser(String user) {
    setValue(PathResolver.S3_KEYSTONE_USER, user);
  }

  public String getKeystonePassword() {
    return (String) getValue(PathResolver.S3_KEYSTONE_PASSWORD);
  }

  public void setKeystonePassword(String password) {
    setValue(PathResolver.S3_KEYSTONE_PASSWORD, password);
  }

  public String getKeystoneProject() {
    return (String) getValue(PathResolver.S3_KEYSTONE_PROJECT);
  }

  public void setKeystoneProject(String projectName) {
    setValue(PathResolver.S3_KEYSTONE_PROJECT, projectName);
  }

  public boolean isKeystoneAlternativeMapping() {
    return (boolean) getValue(PathResolver.S3_KEYSTONE_ALTERNATIVE_MAPPING);
  }

  public void setKeystoneAlternativeMapping(boolean enable) {
    setValue(PathResolver.S3_KEYSTONE_ALTERNATIVE_MAPPING, Boolean.valueOf(enable));
  }

  /**
   * URL and base DN are enough; the bind DN and secret may be empty.
   */
  public boolean isLdapConfigured() {
    return !Strings.isNullOrEmpty(getLdapUrl())
        && !Strings.isNullOrEmpty(getLdapBaseDn());
  }

  public String getLdapUrl() {
    return (String) getValue(PathResolver.S3_LDAP_URL);
  }

  public void setLdapUrl(String url) {
    setValue(PathResolver.S3_LDAP_URL, url);
  }

  public String getLdapBaseDn() {
    return (String) getValue(PathResolver.S3_LDAP_BASE_DN);
  }

  public void setLdapBaseDn(String basedn) {
    setValue(PathResolver.S3_LDAP_BASE_DN, basedn);
  }

  public String getLdapBindUserDn() {
    return (String) getValue(PathResolver.S3_LDAP_BIND_USER_DN);
  }

  public void setLdapBindUserDn(String userdn) {
    setValue(PathResolver.S3_LDAP_BIND_USER_DN, userdn);
  }

  public String getLdapBindUserSecret() {
    return (String) getValue(PathResolver.S3_LDAP_BIND_USER_SECRET);
  }

  public void setLdapBindUserSecret(String secret) {
    setValue(PathResolver.S3_LDAP_BIND_USER_SECRET, secret);
  }

  public String getLdapUserRdnAttributeName() {
    return (String) getValue(PathResolver.S3_LDAP_USER_RDN_ATTRIBUTE_NAME);
  }

  public void setLdapUserRdnAttributeName(String attrName) {
    setValue(PathResolver.S3_LDAP_USER_RDN_ATTRIBUTE_NAME, attrName);
  }

  public boolean isLdapReferralFollow() {
    return (boolean) getValue(PathResolver.S3_LDAP_REFERRAL_FOLLOW);
  }

  public void setLdapReferralFollow(boolean enable) {
    setValue(PathResolver.S3_LDAP_REFERRAL_FOLLOW, Boolean.valueOf(enable));
  }

  /**
   * Hostnames are kept as one comma-joined string (see setHostnames) and split back into an array
   * by the inherited toStringArray.
   */
  public String[] getHostnames() {
    return toStringArray((String) getValue(PathResolver.S3_HOSTNAME_LIST));
  }

  public void setHostnames(String[] hostnames) {
    // {"a","b"} is stored as "a,b". Guava's Joiner throws NullPointerException if any element is
    // null.
    setValue(PathResolver.S3_HOSTNAME_LIST, Joiner.on(",").join(hostnames));
  }

  public boolean hasHostnames() {
    // Checks the raw stored string, so any non-empty value counts as present.
    return getValue(PathResolver.S3_HOSTNAME_LIST) != null
        && !((String) getValue(PathResolver.S3_HOSTNAME_LIST)).isEmpty();
  }

  public boolean isRedirectToHttps() {
    return (boolean) getValue(PathResolver.S3_REDIRECT_TO_HTTPS);
  }

  public void setRedirectToHttps(boolean apply) {
    setValue(PathResolver.S3_REDIRECT_TO_HTTPS, Boolean.valueOf(apply));
  }

  public String getBrowserBucketName() {
    return (String) getValue(PathResolver.S3_BROWSER_BUCKET_NAME);
  }

  public void setBrowserBucketName(String bucketName) {
    setValue(PathResolver.S3_BROWSER_BUCKET_NAME, bucketName);
  }

  /**
   * && binds tighter than ||, so this reads as CA and (PKCS#12 or (certificate and key)). For
   * example, CA plus a certificate without a key gives false, while CA plus PKCS#12 alone gives
   * true.
   */
  public boolean isHttpsConfigured() {
    return !Strings.isNullOrEmpty(getS3Ca())
        && ((!Strings.isNullOrEmpty(getS3Pkcs12())) || (!Strings.isNullOrEmpty(
        getS3Cert())) && (!Strings.isNullOrEmpty(getS3Key())));
  }

  public void setLdapUseSsl(boolean enable) {
    setValue(PathResolver.S3_LDAP_USE_SSL, Boolean.valueOf(enable));
  }

  public void setLdapPkcs12(String ldapPkcs12) {
    setValue(PathResolver.S3_LDAP_PKCS12, ldapPkcs12);
  }

  public void setLdapCa(String ldapCa) {
    setValue(PathResolver.S3_LDAP_CA, ldapCa);
  }

  public void setLdapCert(String ldapCert) {
    setValue(PathResolver.S3_LDAP_CERT, ldapCert);
  }

  public void setLdapKey(String ldapKey) {
    setValue(PathResolver.S3_LDAP_KEY, ldapKey);
  }

  public boolean isExclusiveVolumeBucketOnly() {
    return (boolean) getValue(PathResolver.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY);
  }

  public void setExclusiveVolumeBucketOnly(boolean enable) {
    setValue(PathResolver.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY, Boolean.valueOf(enable));
  }
  
  public boolean isAccessLogEnabled(){
    return (boolean) getValue(PathResolver.S3_ACCESS_LOG_ENABLE);
  }
  public void setAccessLogEnabled(boolean enable){
      setValue(PathResolver.S3_ACCESS_LOG_ENABLE, Boolean.valueOf(enable));
  }
  
  /**
   * PKCS#12 wins when both it and a certificate/key pair are set. The result is null whenever
   * isHttpsConfigured is false.
   */
  public SslConfig getServerTlsConfig() {
    if (isHttpsConfigured()) {
      if (!Strings.isNullOrEmpty(getS3Pkcs12())) {
        return new com.peldavik.foundation.SslConfig(
            getS3Ca(), getS3Pkcs12(), SslEndpointType.SERVER);
      }
      return new com.peldavik.foundation.SslConfig(
          getS3Ca(), getS3Cert(), getS3Key(), SslEndpointType.SERVER);
    }
    return null;
  }

  private String getS3Pkcs12() {
    return (String) getValue(PathResolver.S3_PKCS12);
  }

  private String getS3Ca() {
    return (String) getValue(PathResolver.S3_CA);
  }

  private String getS3Cert() {
    return (String) getValue(PathResolver.S3_CERT);
  }

  private String getS3Key() {
    return (String) getValue(PathResolver.S3_KEY);
  }

  /*
   * Keystone
   */
  public boolean isKeystoneTlsEnabled() {
    // True when the use-SSL flag is set, even with no certificate paths at all, or when the TLS
    // material is complete.
    if (isKeystoneUseSsl()) {
      return true;
    }
    return isKeystoneTlsConfigured();
  }

  /**
   * Uses the same order as the server config, PKCS#12 first and then certificate plus key. It
   * returns null unless isKeystoneTlsConfigured holds, so with only the use-SSL flag set the
   * result is null.
   */
  public SslConfig getKeystoneTlsConfig() {
    if (isKeystoneTlsConfigured()) {
      if (!Strings.isNullOrEmpty(getKeystonePkcs12())) {
        return new com.peldavik.foundation.SslConfig(
            getKeystoneCa(), getKeystonePkcs12(), SslEndpointType.SERVER);
      }
      return new com.peldavik.foundation.SslConfig(
            getKeystoneCa(), getKeystoneCert(), getKeystoneKey(), SslEndpointType.CLIENT);
    }
    return null;
  }
  
  /**
   * Requires a CA plus either PKCS#12 or both certificate and key. Unlike the LDAP case, a CA
   * alone is not enough.
   */
  public boolean isKeystoneTlsConfigured() {
    if (Strings.isNullOrEmpty(
        getKeystoneCa())) {
      // need a CA anyway!
      return false;
    }
    // we have a client cert and key or pkcs12 (or both)
    if (!Strings.isNullOrEmpty(
        getKeystonePkcs12())) {
      return true;
    }
    return !Strings.isNullOrEmpty(getKeystoneCert())
        && !Strings.isNullOrEmpty(getKeystoneKey());
  }
  
  private boolean isKeystoneUseSsl() {
    return (boolean) getValue(PathResolver.S3_KEYSTONE_USE_SSL);
  }

  private String getKeystonePkcs12() {
    return (String) getValue(PathResolver.S3_KEYSTONE_PKCS12);
  }

  private String getKeystoneCa() {
    return (String) getValue(PathResolver.S3_KEYSTONE_CA);
  }

  private String getKeystoneCert() {
    return (String) getValue(PathResolver.S3_KEYSTONE_CERT);
  }

  private String getKeystoneKey() {
    return (String) getValue(PathResolver.S3_KEYSTONE_KEY);
  }

  /*
   * LDAP
   */
  public boolean isLdapTlsEnabled() {
    // As with Keystone, the flag alone enables TLS. Here, however, a CA path by itself also counts
    // as configured.
    if (isLdapUseSsl()) {
      return true;
    }
    return isLdapTlsConfigured();
  }

  /**
   * Falls through three levels: PKCS#12, then certificate plus key, then a CA-only client config.
   * For example, CA and certificate without a key yields the CA-only form.
   */
  public SslConfig getLdapTlsConfig() {
    if (isLdapTlsConfigured()) {
      if (!Strings.isNullOrEmpty(getLdapPkcs12())) {
        return new com.peldavik.foundation.SslConfig(
            getLdapCa(), getLdapPkcs12(), SslEndpointType.CLIENT);
      }
      if (!Strings.isNullOrEmpty(getLdapCert())
          && !Strings.isNullOrEmpty(getLdapKey())) {
        return new com.peldavik.foundation.SslConfig(getLdapCa(),
            getLdapCert(), getLdapKey(), SslEndpointType.CLIENT);
      }
      return new com.peldavik.foundation.SslConfig(getLdapCa(),
          SslEndpointType.CLIENT);
    }
    return null;
  }

  /**
   * An explicit connection security value decides the mode outright. The URL and the two flags are
   * consulted only when it is null.
   */
  public static LdapClient$Encryption toLdapEncryption(
          GLOBALCONFIGURATION$SystemConfiguration$LdapServerConfig$ConnectionSecurity connectionSecurity, String ldapUrl, final boolean ds4uLdapUseSSL, final boolean ds4uUseSSL) {
    if (connectionSecurity != null) {
      switch (connectionSecurity) {
        case NONE:
          return LdapClient$Encryption.NONE;
        case SSL:
          return LdapClient$Encryption.SSL;
        case START_TLS:
          return LdapClient$Encryption.START_TLS;
        // Any enum constant other than the three listed ends in UnsupportedOperationException.
        default:
          throw new UnsupportedOperationException("unsupported connection encryption mode: " + connectionSecurity);
      }
    }
    return ((ldapUrl != null && ldapUrl.contains("ldaps://"))
            || (ds4uLdapUseSSL || ds4uUseSSL)) ? LdapClient$Encryption.SSL : LdapClient$Encryption.NONE;
  }

  /**
   * A CA path alone counts as configured, so the client certificate and key are optional.
   */
  public boolean isLdapTlsConfigured() {
    return !Strings.isNullOrEmpty(getLdapCa());
  }

  public boolean isLdapUseSsl() {
    return (boolean) getValue(PathResolver.S3_LDAP_USE_SSL);
  }

  private String getLdapPkcs12() {
    return (String) getValue(PathResolver.S3_LDAP_PKCS12);
  }

  private String getLdapCa() {
    return (String) getValue(PathResolver.S3_LDAP_CA);
  }

  private String getLdapCert() {
    return (String) getValue(PathResolver.S3_LDAP_CERT);
  }

  private String getLdapKey() {
    return (String) getValue(PathResolver.S3_LDAP_KEY);
  }
}
