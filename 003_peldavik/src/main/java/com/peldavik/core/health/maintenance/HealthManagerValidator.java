/*
 * Checks the health manager section of the system configuration one field at a time. The first
 * check that fails throws an ErrorResponseException with INVALID_ARGUMENTS and a message naming
 * that field, and the later checks do not run. @SneakyThrows lets validate throw that checked
 * exception without declaring it.
 */
package com.peldavik.core.health.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

/** Checks the health manager part of the system configuration. */
public class HealthManagerValidator {

    /**
     * Fails with INVALID_ARGUMENTS if a policy has a negative period or limit, or a usage band
     * fraction outside [0, 1].
     */
    @SneakyThrows
    public static void validate(GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        check(config.getCleanupPolicy().getIntervalS() >= 0, "cleanup interval must not be negative");
        check(config.getRecodePolicy().getIntervalS() >= 0, "recode interval must not be negative");
        check(config.getFstrimPolicy().getIntervalS() >= 0, "fstrim interval must not be negative");
        check(config.getRegenerateUnavailableServicePolicy().getUnavailableGracePeriodS() >= 0,
                "unavailable grace period must not be negative");
        check(config.getRegenerateUnavailableServicePolicy().getLimitMaxTasks() >= 0,
                "task limit must not be negative");
        // Both ends of the band are allowed, so 0 and 1 pass. A NaN fraction fails both
        // comparisons and is rejected.
        float band = config.getRebalanceDataPolicy().getKeepUsageWithinBandFraction();
        check(band >= 0 && band <= 1, "usage band fraction must lie between 0 and 1");
        // One check covers both retry periods, so the message does not say which of the two was
        // negative.
        check(config.getRebalanceDataPolicy().getRetrySuccessfulPeriodS() >= 0
                && config.getRebalanceDataPolicy().getRetryFailedPeriodS() >= 0,
                "rebalance retry periods must not be negative");
    }

    private static void check(boolean valid, String message) throws ErrorResponseException {
        if (!valid) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Invalid health manager configuration: %s",
                    message);
        }
    }
}
