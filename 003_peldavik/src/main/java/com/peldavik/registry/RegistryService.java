/*
 * Entry point of the registry process: main names the thread, loads and validates configuration,
 * and prepares process-wide state. It then builds and starts the registry server and registers a
 * shutdown hook for it. Two checks, invalid configuration and limited-strength cryptography, halt
 * the process with status 1. Any Throwable is passed to ErrorReporter, and main returns instead of
 * rethrowing.
 */
package com.peldavik.registry;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.cli.ArgumentParser;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.security.CryptoPolicy;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.FatalHandler;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.heapdump.HeapDumpHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;

import java.util.Properties;

public class RegistryService {

    private static final String SERVICE_NAME = "REGISTRY";

    public static void main(String[] cliArguments) {
        Thread.currentThread().setName(SERVICE_NAME);
        CpuPinning.setNativeThreadName(SERVICE_NAME);

        RegistryServer2 service = null;

        try {
            ArgumentParser parsedCli = new ArgumentParser();
            ServiceConfigurator conf = new ServiceConfigurator(SERVICE_NAME);

            // If parsing throws, the catch below reports it and nothing else is started.
            parsedCli.parse(cliArguments);

            ServiceProperties config = conf.load();
            conf.start(config, SERVICE_NAME);

            ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);

            RegistryConfig registryConfig = new RegistryConfig(config);
            if (! registryConfig.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, RegistryService.class,
                        "Invalid or incomplete configuration");
                FatalHandler.haltWith(1);
            }

            // Overrides are set before the clock, startup and server are created, so values those
            // read from GlobalConstants afterwards include them.
            GlobalConstants.getInstance().setOverrideValues(registryConfig.getConstantOverrides());
            TimeSync.startSystemClock();
            
            Properties globalProperties = new Properties();
            // The service properties are copied into a plain Properties object for the global
            // configuration service.
            globalProperties.putAll(config.asMap());
            GlobalConfigurationService globalConfigurationService = new GlobalConfigurationService(globalProperties);

            RegistryStartup.initialize();

            // check that the JVM is able to use the unlimited strength JCE policy
            if (! CryptoPolicy.isUnlimitedStrengthAvailable()) {
                Logging.logMessage(Logging.LEVEL_ERROR, RegistryService.class,
                        "JVM with limited strength cryptography detected. Terminating. Please refer to your JVM manual on how to enable unlimited strength cryptography.");
                FatalHandler.haltWith(1);
            }

            HeapDumpHandler.install(SERVICE_NAME);

            service = new RegistryServer2(registryConfig, globalConfigurationService);
            service.start();
            // The hook is registered only after start returns, so a failure in construction or
            // start leaves no hook installed.
            Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(service));
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

}
