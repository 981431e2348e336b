/*
 * Checks a proposed system configuration before it is accepted, throwing ErrorResponseException at
 * the first rule it breaks, and parses license keys. validate runs the authentication check,
 * rejects the obsolete license key field, delegates health manager checks, parses every network
 * address list, then range-checks the QoS values.
 */
package com.peldavik.registry.config;

import com.google.protobuf.ProtocolStringList;
import com.peldavik.common.access.NetworkAddresses;
import com.peldavik.common.license.LicenseParser;
import com.peldavik.common.license.LicenseStatus;
import com.peldavik.network.AddressParser;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.core.health.maintenance.HealthManagerValidator;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$NetworkList;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.LICENSE$ProductId;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.auth.UserAuthenticator;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

public class SystemConfigurationValidator {

    public static void validate(GLOBALCONFIGURATION$SystemConfiguration config) throws ErrorResponseException {
        UserAuthenticator.validateConfiguration(config);

        // Any message that carries the old license key field is rejected, whatever the key's
        // value.
        RpcChecks.checkArgument(!config.hasOBSOLETELicenseKey(),
                "License keys are not part of the system configuration anymore. "
                + "Please update your Webconsole or client.");

        if (config.hasHealthManagerConfig()) {
            HealthManagerValidator.validate(config.getHealthManagerConfig());
        }

        // Each list is checked on its own, so the error text names the list that held the bad
        // address.
        if (config.hasNetwork()) {
            validateAddresses(config.getNetwork().getEnabledClientNetworksList(), "client frontend");
            validateAddresses(config.getNetwork().getEnabledServiceNetworksList(), "service backend");
            validateAddresses(config.getNetwork().getTrustedServiceNetworksList(), "trusted services");
            for (GLOBALCONFIGURATION$NetworkList pair : config.getNetwork().getEncryptedNetworkPairsList()) {
                validateAddresses(pair.getNetworkList(), "encrypted networks pair");
            }
            for (GLOBALCONFIGURATION$NetworkList pair : config.getNetwork().getRdmaNetworkPairsList()) {
                validateAddresses(pair.getNetworkList(), "RDMA networks pair");
            }
        }

        // These QoS checks also run without a network section; unset fields read as 0 and pass.
        // For example, an IB traffic class of 256 fails while 255 passes.
        if(config.getNetwork().getQosSettings().getIbTrafficClass() < 0 ||
            config.getNetwork().getQosSettings().getIbTrafficClass() > 255) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "IB traffic class must be between 0 and 255.");
        }

        if(config.getNetwork().getQosSettings().getIbServiceLevel() < 0 ||
                config.getNetwork().getQosSettings().getIbServiceLevel() > 15) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "IB service level must be between 0 and 15.");
        }

        // DSCP is a 6-bit field, which gives the range 0 to 63.
        if(config.getNetwork().getQosSettings().getRoceDscp() < 0 ||
                config.getNetwork().getQosSettings().getRoceDscp() > 63) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "RoCE DSCP value must be between 0 and 63.");
        }
    }

    @SneakyThrows
    private static void validateAddresses(ProtocolStringList addresses, String type) {
        for (String address : addresses) {
            NetworkAddresses.requireNonEmpty(address);
            try {
                AddressParser.parse(address);
            } catch (ErrorResponseException ex) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Could not parse %s address '%s': %s",
                        type, address, ex.getMessage());
            }
        }
    }

    public static LicenseStatus parseLicenseKey(String licenseKey) {
        // Surrounding whitespace is ignored, and a blank key yields null instead of a status.
        final String license = licenseKey.trim();
        if (license.isEmpty()) {
            return null;
        }
        return LicenseParser.verify(license, LICENSE$ProductId.PELDAVIK_STORAGE,
                "3.25 (4fbbd59204)");
    }
}
