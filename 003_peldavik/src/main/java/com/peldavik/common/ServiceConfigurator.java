/*
 * Builds a service's configuration and starts its logging. load starts from built-in defaults,
 * merges the first host.cfg found in the search directories, then merges the first readable
 * service-specific file. It then fills in any ports, log file, UUID, hostname and SSL options that
 * are still missing, and logs the result. start is called separately with the loaded properties to
 * choose where logs go. Per-service ports, log paths and legacy file stems come from switch tables
 * keyed on the lower-cased service name.
 */
package com.peldavik.common;

import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.peldavik.bridge.Bridge;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.util.Defaults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

/**
 * <p> Peldavik ServiceConfigurator is responsible for loading config file 
 * and start log activity. </p>
 */
public class ServiceConfigurator {
	/**
	 * Package-visible; start falls back to this name, not to its parameter, when choosing a
	 * default log file.
	 */
	final String serviceName;
	/**
	 * Used only to seed the machine-derived UUID in applyDefaults.
	 */
	private final DIRTYPES$ServiceOrDeviceType serviceType;
	private static final String CFG_SUFFIX = ".cfg";
	private static final String HOST_CONFIG_FILE = "host.cfg";
	/**
	 * Config files are searched in this order: working directory, then ~/.peldavik, then
	 * /etc/peldavik. The array is not final, so code in this package can replace the list.
	 */
	static String[] CONFIG_DIRS = new String[] {
		".",  // current working directory
		System.getProperty("user.home") + "/.peldavik", 
		"/etc/peldavik",
	};
	private SslConfig sslOptions;

	public ServiceConfigurator(String serviceName) {
		this.serviceName = serviceName;
		this.serviceType = ServiceProperties.serviceTypeFor(serviceName);
	}

	/**
	 * Load the config for the peldavik service from config files and apply
	 * the default settings.
	 * 
	 * @return the configuration containing all the service settings
	 */
	public ServiceProperties load() {
		Logging.logMessage(Logging.LEVEL_DEBUG, this, "Current working directory: %s", System.getProperty("user.dir"));
		ServiceProperties serviceConfig;

		serviceConfig = new ServiceProperties();
		serviceConfig.setDefaults();

		// Load host configuration file
		ServiceProperties hostConfig = null;
		// Stops at the first directory whose host.cfg loads; loadConfigFile returns null for
		// missing or unreadable files, so the search continues.
		for (int i = 0; i < CONFIG_DIRS.length; i++) {
			hostConfig = loadConfigFile(new File(CONFIG_DIRS[i], HOST_CONFIG_FILE).toString());
			if (hostConfig != null) {
				break;
			}
		}
		if (hostConfig == null) {
			Logging.logMessage(Logging.LEVEL_WARN, this, "No valid %s file specified. Service configuration might be incomplete.", HOST_CONFIG_FILE);
		}

		// Add host config to base config.
		serviceConfig.merge(hostConfig);
		
		// Now load the service-specific config and add it as well
		ServiceProperties serviceSpecificConfig = loadServiceConfig();
		serviceConfig.merge(serviceSpecificConfig);

		// Apply the final settings to the serviceConfig
		boolean ok = applyDefaults(serviceConfig);
		if (!ok) {
			Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during command line options");
		}
		logServiceInfo(serviceConfig);
		
		return serviceConfig;
	}

	/**
	 * 
	 * Service configuration is located either in a file of the form
	 * <service_name>.cfg or in a file called dir.cfg/mrc.cfg/osd.cfg.
	 * 
	 * @return the service configuration object, or null if none was found
	 */
	ServiceProperties loadServiceConfig() {
		// An unreadable directory only triggers a warning; its files are still tried.
		for (int i = 0; i < CONFIG_DIRS.length; i++) {
			if (!Files.isReadable(Paths.get(CONFIG_DIRS[i]))) {
				Logging.logMessage(Logging.LEVEL_WARN, this,
						"Configuration directory %s is not readable for user '%s', please check permissions",
						CONFIG_DIRS[i], System.getProperty("user.name"));
			}

			// list of services files potentially containing the configuration
			List<String> cfgFileNames = Lists.newArrayList();

			// always try <service_name>.cfg
			cfgFileNames.add(new File(CONFIG_DIRS[i], serviceName.toLowerCase() + CFG_SUFFIX).toString());

			// also try the legacy <configFileStem>.cfg
			String configFileStem = configFileStem(serviceName);
			// Example: 'Metadata' tries metadata.cfg and then mrc.cfg in each directory, while a
			// service without a legacy stem, such as 's3', tries only s3.cfg.
			if (!configFileStem.isEmpty()) {
				cfgFileNames.add(new File(CONFIG_DIRS[i], configFileStem.toLowerCase() + CFG_SUFFIX).toString());
			}
			
			for (String cfgFileName : cfgFileNames) {
				if (!Files.isReadable(Paths.get(cfgFileName))) {
					if (Files.exists(Paths.get(cfgFileName))) {
						Logging.logMessage(Logging.LEVEL_WARN, this, "Configuration file %s is not readable for user '%s', please check permissions",
								cfgFileName, System.getProperty("user.name"));
					} else {
						Logging.logMessage(Logging.LEVEL_INFO, this, "Configuration file %s not found, skipping",
								cfgFileName);
					}
				} else {
					Logging.logMessage(Logging.LEVEL_DEBUG, this, "Trying to load service-specific config from %s.",
							cfgFileName);
					try {
						// The first file that loads ends the whole search; a file that fails with
						// IOException is logged and the next candidate is tried.
						ServiceProperties serviceConfig = new ServiceProperties(cfgFileName);
						Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded service configuration from %s.",
								cfgFileName);
						return serviceConfig;
					} catch (FileNotFoundException e) {
						Logging.logMessage(Logging.LEVEL_DEBUG, this, "Service configuration file %s does not exist.", cfgFileName);
					} catch (IOException e) {
						Logging.logMessage(Logging.LEVEL_WARN, this, "Unable to load service configuration from %s. Reason: %s", cfgFileName, e.getMessage());
					}
				}
			}
		}
		Logging.logMessage(Logging.LEVEL_INFO, this, "No service specific configuration file found.");
		// Null tells load that no service-specific file was found.
		return null;
	}

	/**
	 * Log the uuid of the service and the directory service
	 * instance used by this local node.
	 */
	private void logServiceInfo(ServiceProperties configuration) {
		// Wraps the merged properties to read the UUID and the registry list, joining registry
		// entries with spaces.
		ServiceConfig conf = new ServiceConfig(configuration);
		String registry = String.join(" ", conf.getRegistryServices());
		Logging.logMessage(Logging.LEVEL_INFO, this, "This service has uuid %s and uses directory service %s",
				conf.getUUID(), registry);
	}

	/**
	 * Start the logging for this service and setup the logger so that some default
	 * values are present
	 * 
	 * @param configuration the service configuration
	 */
	public void start(ServiceProperties configuration, String serviceName) {
		// Without configuration, logging starts with Logging's own defaults, with no service name
		// or UUID.
		if (configuration == null) {
			// no configuration: start logging with defaults
			Logging.start();
			return;
		}

		ServiceConfig serviceConfig = new ServiceConfig(configuration);

		String logFile = serviceConfig.getLogFileName();
		// A missing UUID is logged as 'unknown'.
		String serviceUuid = (serviceConfig.getUUID() != null) ? serviceConfig.getUUID().toString() : "unknown";

		// Under systemd, the configured log file is used as is.
		if (!Bridge.isSystemdActive()) {
			if (logFile == null || logFile.isEmpty())
				logFile = defaultLogFile(this.serviceName);
		}

		// A null file or '/dev/null' means no file logging, so only the last branch runs; stdout
		// is added only alongside a real log file.
		if (logFile != null && !logFile.equals("/dev/null") && serviceConfig.getLogStdout()) {
			Logging.startWithLogFileAndStdout(serviceName, serviceUuid, logFile, serviceConfig.getDebugLevel());
		} else if (logFile != null && !logFile.equals("/dev/null")) {
			Logging.startWithLogFile(serviceName, serviceUuid, logFile, serviceConfig.getDebugLevel());
		} else {
			Logging.start(serviceName, serviceUuid, serviceConfig.getDebugLevel());
		}
	}


	/**
	 * Resolves the path to canonical form for logging and loading. Returns null when the file is
	 * missing or cannot be read, including when canonicalisation itself fails.
	 */
	private ServiceProperties loadConfigFile(String fileName) {
		ServiceProperties serviceConfig = null;
		try {
			File file = new File(fileName);
			String canonicalPath = file.getCanonicalPath().toString();
			Logging.logMessage(Logging.LEVEL_DEBUG, this, "Trying to load configuration from %s.", canonicalPath);
			serviceConfig = new ServiceProperties(canonicalPath);
			Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded service configuration from %s", canonicalPath);
		} catch (FileNotFoundException e) {
			Logging.logMessage(Logging.LEVEL_INFO, this, "Service configuration file %s does not exist.", fileName);
		} catch (IOException e) {
			Logging.logMessage(Logging.LEVEL_WARN, this, "Unable to load service configuration from %s because %s",
					fileName, e);
		}
		return serviceConfig;
	}

	/**
	 * Returns false when no hostname can be found or SSL options cannot be built, and skips every
	 * step after the one that failed.
	 */
	boolean applyDefaults(ServiceProperties serviceConfig) {
		ServiceConfig conf = new ServiceConfig(serviceConfig);
		
		// Ports that are unset or below 1 take the service's fixed default; for example, 's3' gets
		// RPC port 7864 and HTTP port 7874. An unknown name yields 0, which the later checks
		// replace with a free port from Defaults.
		if (conf.getRpcPort() < 1) {
			conf.setListenPort(defaultRpcPort(serviceName));
		}

		if (conf.getHttpPort() < 1) {
			conf.setHttpPort(defaultHttpPort(serviceName));
		}

		// Outside systemd, a null log file, or an empty one with stdout logging off, gets the
		// per-service path.
		if (!Bridge.isSystemdActive()) {
			if (conf.getLogFileName() == null
					|| (conf.getLogFileName().isEmpty() && !conf.getLogStdout())) {
				conf.setLogFileName(defaultLogFile(serviceName));
			}
		}

		if (conf.getRpcPort() < 1) {
			conf.setListenPort(Defaults.getInstance().getFreePort());
		}

		if (conf.getHttpPort() < 1) {
			conf.setHttpPort(Defaults.getInstance().getFreePort());
		}

		// The UUID is computed after the ports are final because the RPC port is part of its seed.
		if (!conf.isUuidSet()) {
			if (Bridge.isSystemdActive() && !Bridge.getMachineUuid().isEmpty()) {
				String rpcPort = String.valueOf(conf.getRpcPort());
				String machineUuid = Bridge.getMachineUuid();
				// Machine id, RPC port and service type number are concatenated and SHA-1 hashed,
				// and the digest is fed to nameUUIDFromBytes. As a result, the same machine, port
				// and service type always give the same UUID.
				String base = machineUuid + rpcPort + serviceType.getNumber();
				UUID idasuuid = UUID.nameUUIDFromBytes(Hashing.sha1().hashBytes(base.getBytes()).asBytes());
				conf.setUuid(new ServiceUuid(idasuuid.toString()));
				Logging.logMessage(Logging.LEVEL_INFO, this, "No service UUID is found in the configuration. Generating new service UUID.");
			} else {
				// Without systemd or a machine id, a random UUID is used, which differs on each
				// call.
				conf.setUuid(new ServiceUuid(UUID.randomUUID().toString()));
				Logging.logMessage(Logging.LEVEL_WARN, this, "Unable to get machine-id. Generating a random UUID.");
			}
		}

		// If the hostname cannot be resolved, the method returns false before SSL options are
		// built.
		if (conf.getHostName().isEmpty()) {
			String hostnameForServiceGroupId = localHostname();
			if (hostnameForServiceGroupId == null) {
				Logging.logError(this, "Unable to determine local hostname, and no hostname is configured.", null);
				return false;
			}
			conf.setHostName(hostnameForServiceGroupId);
		}

		// The SSL options are kept in the sslOptions field; any exception while building them
		// makes the method return false.
		if (conf.isUsingSSL()) {
			try {
				sslOptions = conf.createSslOptions();
			} catch (Exception e) {
				Logging.logMessage(Logging.LEVEL_ERROR, this, "Unable to determine ssl options: %s", e.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * The lookup is case-insensitive; 0 for unknown names makes applyDefaults fall through to a
	 * free port.
	 */
	public static int defaultRpcPort(String serviceName) {
		switch (serviceName.toLowerCase()) {
		case "registry":
			return 7861;
		case "metadata":
			return 7862;
		case "data":
			return 7863;
		case "s3":
			return 7864;
		case "api":
			return 7865;
		case "webconsole":
			return 7866;
		default:
			return 0;
		}
	}

	/**
	 * Each HTTP port is the matching RPC port plus 10; for example, 7861 becomes 7871 for
	 * 'registry'.
	 */
	public static int defaultHttpPort(String serviceName) {
		switch (serviceName.toLowerCase()) {
		case "registry":
			return 7871;
		case "metadata":
			return 7872;
		case "data":
			return 7873;
		case "s3":
			return 7874;
		case "api":
			return 7875;
		case "webconsole":
			return 7876;
		default:
			return 0;
		}
	}

	private String localHostname() {
		return com.peldavik.net.HostnameResolver.resolve(com.peldavik.common.access.NetworkAddresses.collect());
	}

	/**
	 * Unknown names get an empty path.
	 */
	private static String defaultLogFile(String serviceName) {
		switch (serviceName.toLowerCase()) {
		case "registry":
			return "/var/log/peldavik/registry.log";
		case "metadata":
			return "/var/log/peldavik/metadata.log";
		case "data":
			return "/var/log/peldavik/data.log";
		case "api":
			return "/var/log/peldavik/api.log";
		case "webconsole":
			return "/var/log/peldavik/webconsole.log";
		case "s3":
			return "/var/log/peldavik/s3.log";
		default:
			return "";
		}
	}

	/**
	 * Returns the legacy stem of the config file for the respective service.
	 * 
	 * @param serviceName the peldavik service name
	 * @return the stem of the config file
	 */
	private static String configFileStem(String serviceName) {
		// Only the three services with legacy names map to a stem; all others get an empty string,
		// which loadServiceConfig skips.
		switch (serviceName.toLowerCase()) {
		case "registry":
			return "dir";
		case "metadata":
			return "mrc";
		case "data":
			return "osd";
		default:
			return "";
		}
	}

}
