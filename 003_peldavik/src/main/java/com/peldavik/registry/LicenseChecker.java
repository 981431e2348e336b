/*
 * Works out the effective license for this installation and turns it into license details with a
 * type, a read-only flag, and info and warning messages. getLicenseDetails reads the stored key
 * from the config table, moving it out of the system configuration on first read. It then verifies
 * and decodes the key. An empty key leads to an implicit evaluation license timed from the install
 * time. A key that fails verification leads to the details decoded from the built-in blob, marked
 * read-only. Details built from a key, or from the blob, also update a days-left gauge. Static
 * helpers render details as text and merge the stored warning with quota usage lines.
 */
package com.peldavik.registry;

import com.peldavik.common.license.LicenseDecoder;
import com.peldavik.common.license.LicenseParser;
import com.peldavik.common.license.LicenseStatus;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$LicenseKey;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.LICENSE$LicenseDetails$Builder;
import com.peldavik.proto.LICENSE$LicenseDetails$LicenseType;
import com.peldavik.proto.LICENSE$LicenseFeatureSet;
import com.peldavik.proto.LICENSE$ProductId;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.cache.QuotaDatabase;
import com.peldavik.registry.database.dao.ClusterConfig;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.service.QuotaManager;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.util.DurationFormat;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Nothing is cached: every getLicenseDetails call reads the key store again and verifies the key
 * again, so a key change or a flag change takes effect on the next call.
 */
public class LicenseChecker {

    /**
     * Static, so all instances share it; it holds the whole days left as computed from the most
     * recently built details, not from whichever license is currently active.
     */
    private static final Gauge daysLeftGauge = new Gauge("/license/days_left", Metrics$MetricDescription$Unit.NO_UNIT, "License expiration days left since the time of the update.");

    /**
     * Used only by describeLicense, which formats expiry instants in the JVM's default time zone
     * before applying this pattern.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Built-in encoded license, used in two ways: getUnlicensedDetails decodes it as the fallback
     * details for invalid keys, and getLicenseDetails verifies it as a control key to tell whether
     * verification works at all.
     */
    static final String encodedLicenseBlob = "H4sIAANZEUTDTSBlDYV91QhQCjMZTk4OTcDEgic0KD5/P3s05rroc0vlkL1gXm1MUaQsi/hwCOHbSx+Fyll0537NP4qAS4XX8FeOqIPW+QSbAL+kVPUTmWFSFX5WMIP=";
    static final int weekDays = 7;
    private static final int fourCount = 4;

    // Warn when the license expires within the next 60 days
    private static final long warningWindowSeconds = 60L * 60 * 24 * 60;
    private static final long minimumCount = 10L;
    /**
     * Config table key under which the LicenseKey message is stored; getLicenseDetails,
     * updateLicenseKey and saveLicenseKey all read or write this same entry.
     */
    static final String LICENSE_KEY_STORE_KEY = "licensekey";
    private static final String EVALUATION_CUSTOMER_NAME = "Evaluation license";

    /**
     * Each usage template takes two %s strings supplied by formatUsageMessage: current usage
     * first, licensed limit second.
     */
    private static final String TOTAL_USAGE_EXCEEDED_MESSAGE = "Total usage (%s) exceeds licensed total usable capacity (%s). " +
            "Please extend your license or delete data.";
    private static final String HDD_USAGE_EXCEEDED_MESSAGE = "Usage on HDD devices (%s) exceeds licensed usable HDD capacity (%s). " +
            "Please extend your license or delete data.";
    private static final String SSD_USAGE_EXCEEDED_MESSAGE = "Usage on SSD devices (%s) exceeds licensed usable flash capacity (%s). " +
            "Please extend your license or delete data.";
    private static final String TOTAL_DEVICE_EXCEEDED_MESSAGE = "Total device capacity (%s) exceeds licensed total device capacity (%s). " +
            "Please extend your license or decommission devices.";
    private static final String HDD_DEVICE_EXCEEDED_MESSAGE = "Total HDD device capacity (%s) exceeds licensed HDD device capacity (%s). " +
            "Please extend your license or decommission devices.";
    private static final String SSD_DEVICE_EXCEEDED_MESSAGE = "Total SSD device capacity (%s) exceeds licensed flash device capacity (%s). " +
            "Please extend your license or decommission devices.";
    private static final String EXTERNAL_USAGE_EXCEEDED_MESSAGE = "Total external storage usage (%s) exceeds licensed external usage (%s). " +
            "Please extend your license or move back some of the files to Peldavik.";
    private static final String EXTERNAL_FILES_EXCEEDED_MESSAGE = "Total external files (%d) exceeds licensed external files (%d). " +
            "Please extend your license or move back some of the files to Peldavik.";

    private final ConfigTableSource systemConfigStore;
    private final Table configDatabase;
    private final ClusterConfig installTimeSource;
    /**
     * restrictedFeatureSet and enforceCapacityLimits are read only by getEvaluationDetails.
     * readOnlyOnExpiry is read both for expired keys and for an ended evaluation period.
     */
    private boolean restrictedFeatureSet;
    private boolean enforceCapacityLimits;
    private boolean readOnlyOnExpiry;

    public LicenseChecker(ConfigTableSource systemConfigStore,
                          Table configDatabase,
                          ClusterConfig installTimeSource) {
        this.systemConfigStore = systemConfigStore;
        this.configDatabase = configDatabase;
        this.installTimeSource = installTimeSource;

        // The defaults are the strictest choice, so without a setEvaluationFlags call an
        // evaluation gets the reduced feature set, enforced capacity, and read-only mode once it
        // expires.
        restrictedFeatureSet = true;
        enforceCapacityLimits = true;
        readOnlyOnExpiry = true;
    }

    /**
     * Overwrites all three flags at once; since nothing is cached, the new values apply from the
     * next getLicenseDetails call on.
     */
    void setEvaluationFlags(boolean restrictedFeatureSet,
                            boolean enforceCapacityLimits,
                            boolean readOnlyOnExpiry) {
        this.restrictedFeatureSet = restrictedFeatureSet;
        this.enforceCapacityLimits = enforceCapacityLimits;
        this.readOnlyOnExpiry = readOnlyOnExpiry;
    }

    /**
     * Plain alias, so both entry points always return identical results.
     */
    public LICENSE$LicenseDetails getLicense() {
        return getLicenseDetails();
    }

    /**
     * Returns details for one of these cases: evaluation (empty key), invalid key (read-only
     * fallback details), expired or superseded key (read-only key details), or a valid key with an
     * optional expiry warning. A decode failure after verification throws instead of returning.
     */
    public LICENSE$LicenseDetails getLicenseDetails() {
        GLOBALCONFIGURATION$LicenseKey licenseKey;
        // The transaction is closed by try-with-resources. It is committed only in the migration
        // branch, so a plain read ends without a commit.
        try (DatabaseTransaction transaction = configDatabase.beginTransaction()) {
            licenseKey = (GLOBALCONFIGURATION$LicenseKey) configDatabase.get(LICENSE_KEY_STORE_KEY, transaction);
            // A null entry means the key has never been written to the table. The key is copied
            // from the obsolete system-configuration field, and the field is cleared in the same
            // transaction. Because even an empty key gets stored, this branch runs at most once
            // per successful commit.
            if (licenseKey == null) {
                //Check whether we have a license key in the old protobuf
                GLOBALCONFIGURATION$SystemConfiguration systemConfiguration = systemConfigStore.getSystemConfiguration();
                licenseKey = GLOBALCONFIGURATION$LicenseKey.newBuilder()
                        .setLicenseKey(systemConfiguration.getOBSOLETELicenseKey())
                        .build();
                final GLOBALCONFIGURATION$SystemConfiguration systemConfigurationWithoutKey = systemConfiguration
                        .toBuilder()
                        .clearOBSOLETELicenseKey()
                        .build();
                configDatabase.put(LICENSE_KEY_STORE_KEY, licenseKey, transaction);
                systemConfigStore.save(systemConfigurationWithoutKey, transaction);
                transaction.commit();
            }
        }
        // An empty key, including one migrated from an unset obsolete field, means no license was
        // installed, so the evaluation path applies.
        if (licenseKey.getLicenseKey().isEmpty()) {
            return getEvaluationDetails();
        }
        // Verification checks the key against this product id and the fixed product version string
        // given here. The result decides between the invalid branch and the decode branch below.
        LicenseStatus verificationResult = LicenseParser.verify(licenseKey.getLicenseKey(), LICENSE$ProductId.PELDAVIK_STORAGE, "3.25 (4fbbd59204)");
        // A decode failure might come from a broken runtime rather than a bad key. Verifying the
        // built-in blob tells the two apart: if that also fails, an environment problem is
        // reported. Either way, the stored key still ends in the invalid branch below.
        if (verificationResult == LicenseStatus.DECODING_FAILED) {
            // Check whether license verification works at all with the built-in key
            LicenseStatus verificationResultCompat = LicenseParser.verify(encodedLicenseBlob, LICENSE$ProductId.PELDAVIK_STORAGE, "3.25 (4fbbd59204)");
            if (verificationResultCompat != LicenseStatus.OK) {
                ErrorReporter.report(new Exception("License verification impossible! Make sure service package installation was successful and the service is running on a compatible java version."));
            }
        }
        // The first switch separates the hard verification failures. Every other status (OK,
        // EXPIRED, SUPERSEDED or anything else) reaches the decode step.
        switch (verificationResult) {
            case UNSIGNED:
            case INVALID_SIGNATURE:
            case WRONG_PRODUCT:
            case WRONG_PRODUCT_VERSION:
            case DECODING_FAILED:
                Logging.logMessage(4, this, "License verification failed with verification code %s", verificationResult);
                // Invalid keys carry no usable details, so the base details come from the built-in
                // blob; buildRestrictedDetails then marks them read-only.
                return buildRestrictedDetails("License key is invalid or corrupted", LICENSE$LicenseDetails$LicenseType.INVALID_LICENSE_KEY, getUnlicensedDetails());
            default:
                // valid at least at top level, now unpack.
                LICENSE$LicenseDetails licenseDetailsFromKey;
                // An IOException is reported and rethrown unchecked, so the caller gets a
                // RuntimeException rather than restricted details.
                try {
                    licenseDetailsFromKey = LicenseDecoder.decode(licenseKey.getLicenseKey());
                } catch (IOException ex) {
                    ErrorReporter.report(ex);
                    throw new RuntimeException(ex);
                }
                switch (verificationResult) {
                    case OK:
                        break;
                    // With readOnlyOnExpiry set, an expired key yields read-only details.
                    // Otherwise the status is rewritten to OK, so the assertion below holds and
                    // the key is handled as fully valid.
                    case EXPIRED:
                        if (readOnlyOnExpiry) {
                            return buildRestrictedDetails("License key has expired, system is read-only. Please install a new license key.",
                                    LICENSE$LicenseDetails$LicenseType.EXPIRED_VALID_LICENSE_KEY, licenseDetailsFromKey);
                        } else {
                            verificationResult = LicenseStatus.OK;
                            break;
                        }
                    // Unlike expiry, a superseded key is always read-only, whatever the flags say.
                    case SUPERSEDED:
                        return buildRestrictedDetails("License key superseded by newer key, please update your key, system is read-only",
                                LICENSE$LicenseDetails$LicenseType.SUPERSEDED_VALID_LICENSE_KEY, licenseDetailsFromKey);
                    default:
                        assert false;
                }
                assert verificationResult == LicenseStatus.OK : verificationResult;
                long millis = TimeSync.getMillisFromMicros();
                long validForSeconds = licenseDetailsFromKey.getExpiryDateTimestampS() - millis;
                // The warning is added only while the remaining value is positive and below
                // warningWindowSeconds (60 × 24 × 3600 × 60 = 5,184,000). Dividing by 86,400
                // truncates the day count, for example 200,000 gives 2 days.
                if (validForSeconds > 0 && validForSeconds < warningWindowSeconds) {
                    licenseDetailsFromKey = licenseDetailsFromKey.toBuilder()
                            .setLicenseWarningMessage("License expires in " + (validForSeconds / (60L * 60 * 24)) + " days.  Please install a new license key.")
                            .build();
                }
                // toBuilder keeps any warning set just above. The type is forced to
                // VALID_LICENSE_KEY, and capacity enforcement is always on, regardless of
                // enforceCapacityLimits.
                LICENSE$LicenseDetails result = licenseDetailsFromKey.toBuilder()
                        .setLicenseInfoMessage("Licensed to " + licenseDetailsFromKey.getCustomerName())
                        .setDoNotExpireReleases(true)
                        .setLicenseType(LICENSE$LicenseDetails$LicenseType.VALID_LICENSE_KEY)
                        .setEnforceCapacityLimits(true)
                        .build();
                updateDaysLeftGauge(result);
                return result;
        }
    }

    /**
     * Overlays the given message, type and read-only flag onto existing details. Limits, expiry
     * and customer fields carry over from the input, but any earlier warning message is replaced.
     */
    LICENSE$LicenseDetails buildRestrictedDetails(String warningMessage,
                                                  LICENSE$LicenseDetails$LicenseType licenseType,
                                                  LICENSE$LicenseDetails licenseDetails) {
        LICENSE$LicenseDetails details = licenseDetails.toBuilder()
                .setLicenseWarningMessage(warningMessage)
                .setIsReadOnly(true)
                .setLicenseType(licenseType)
                .setEnforceCapacityLimits(true)
                .setDoNotExpireReleases(true)
                .build();
        // The gauge follows the expiry of the base details, which for an invalid key is the expiry
        // inside the built-in blob.
        updateDaysLeftGauge(details);
        return details;
    }

    /**
     * Builds the implicit evaluation license. It is timed from the cluster install time, and
     * because 4 days and 7 days are added as seconds, that install time is taken to be in epoch
     * seconds.
     */
    LICENSE$LicenseDetails getEvaluationDetails() {
        long installTime;
        try {
            installTime = installTimeSource.getInstallTime();
        } catch (ErrorResponseException ex) {
            return LICENSE$LicenseDetails.newBuilder()
                    .setLicenseWarningMessage("No valid license")
                    .build();
        }
        // Worked example with install time T: at T plus 0.5 days, daysUntilEnd is 6 (6.5
        // truncated) and an info message is shown. At T plus 5 days it is 2 and a warning is
        // shown. After T plus 7 days the period has ended.
        final long evaluationBadMark = installTime + 4L * 24 * 3600;
        final long evaluationLimit = installTime + 7L * 24 * 3600;
        final long now = TimeSync.getMillis() / 1000;
        final long daysUntilEnd = (evaluationLimit - now) / (24L * 3600);
        // Sets a 10^13 byte (10 TB decimal) usable cap. Whether that cap is enforced follows
        // enforceCapacityLimits, and the expiry is the end of the evaluation period.
        LICENSE$LicenseDetails$Builder builder = LICENSE$LicenseDetails.newBuilder()
                .setCustomerName(EVALUATION_CUSTOMER_NAME)
                .setLimitedToTotalAllocatedBytes(10L * 1000 * 1000 * 1000 * 1000)
                .setEnforceCapacityLimits(enforceCapacityLimits)
                .setExpiryDateTimestampS(evaluationLimit);
        String reducedMessage = "";
        // reducedMessage is shown only in the info message of the early period; the two warning
        // branches leave it out even though the feature set is restricted.
        if (restrictedFeatureSet) {
            builder.setFeatureSet(LICENSE$LicenseFeatureSet.FREE_VERSION_2020);
            reducedMessage = " (restricted feature set)";
        }
        // Once the period has ended, the system is read-only only when readOnlyOnExpiry is set;
        // the type still records an expired evaluation.
        if (now > evaluationLimit) {
            return builder.setLicenseWarningMessage("Evaluation period has ended (system is now read-only), register and get your license!")
                    .setLicenseType(LICENSE$LicenseDetails$LicenseType.EXPIRED_IMPLICIT_EVALUATION_LICENSE)
                    .setIsReadOnly(readOnlyOnExpiry)
                    .build();
        } else if (now > evaluationBadMark) {
            return builder.setLicenseWarningMessage("Evaluation period will end in " + daysUntilEnd + " days, " +
                    ", register and get your license!")
                    .setLicenseType(LICENSE$LicenseDetails$LicenseType.VALID_IMPLICIT_EVALUATION_LICENSE)
                    .build();
        }

        return builder.setLicenseInfoMessage("Evaluation period: " + daysUntilEnd + " days left" + reducedMessage
                + ", register and get your license!")
                .setLicenseType(LICENSE$LicenseDetails$LicenseType.VALID_IMPLICIT_EVALUATION_LICENSE)
                .build();
    }

    /**
     * Decodes the built-in blob. Any Throwable is logged together with the blob, reported, and
     * rethrown unchecked, so the invalid-key path in getLicenseDetails fails too if the blob
     * cannot be decoded.
     */
    static LICENSE$LicenseDetails getUnlicensedDetails() {
        try {
            return LicenseDecoder.decode(encodedLicenseBlob);
        } catch (Throwable ex) {
            Logging.logMessage(3, LicenseChecker.class, "The unlicensed installations configuration is invalid: " + encodedLicenseBlob);
            ErrorReporter.report(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Integer division truncates toward zero, so the gauge shows whole days and turns negative
     * once the expiry time has passed.
     */
    private static void updateDaysLeftGauge(LICENSE$LicenseDetails licenseDetails) {
        final long validForSeconds = licenseDetails.getExpiryDateTimestampS() - TimeSync.getMillisFromMicros();
        daysLeftGauge.set(validForSeconds / (60L * 60 * 24));
    }


    /**
     * Stores the key without verifying it; verification happens later, in getLicenseDetails.
     * Returns true when no entry existed or the stored key differs, and the write happens even
     * when the key is unchanged.
     */
    public boolean updateLicenseKey(String newKey) {
        try (DatabaseTransaction transaction = configDatabase.beginTransaction()) {
            GLOBALCONFIGURATION$LicenseKey oldKey = (GLOBALCONFIGURATION$LicenseKey) configDatabase.get(LICENSE_KEY_STORE_KEY, transaction);
            GLOBALCONFIGURATION$LicenseKey key = GLOBALCONFIGURATION$LicenseKey.newBuilder().setLicenseKey(newKey).build();
            configDatabase.put(LICENSE_KEY_STORE_KEY, key, transaction);
            transaction.commit();
            return oldKey == null || !oldKey.getLicenseKey().equals(newKey);
        }
    }

    /**
     * Writes straight through the given table without an explicit transaction and without
     * comparing against the stored key.
     */
    public static void saveLicenseKey(Table tableAccess, String key) {
        tableAccess.put(LICENSE_KEY_STORE_KEY, GLOBALCONFIGURATION$LicenseKey.newBuilder().setLicenseKey(key).build());
    }

    /**
     * Renders details as one line: an expiry of 0 gives "Invalid". Otherwise the expiry date comes
     * first, then one clause for each positive limit, then the info and warning messages.
     */
    public static String describeLicense(LICENSE$LicenseDetails licenseDetails) {
        if (licenseDetails.getExpiryDateTimestampS() == 0L) {
            return "Invalid";
        }
        // The expiry is stored in epoch seconds, so it is multiplied by 1000 for
        // Instant.ofEpochMilli.
        String description = "Valid until " + Instant.ofEpochMilli(licenseDetails.getExpiryDateTimestampS() * 1000)
                .atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateFormatter);
        if (licenseDetails.getLimitedToTotalAllocatedBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToTotalAllocatedBytes())
                    + " usable";
        }
        if (licenseDetails.getLimitedToHddAllocatedBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToHddAllocatedBytes())
                    + " usable HDD";
        }
        if (licenseDetails.getLimitedToSsdAllocatedBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToSsdAllocatedBytes())
                    + " usable flash";
        }
        if (licenseDetails.getLimitedToTotalDeviceCapacityBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToTotalDeviceCapacityBytes())
                    + " device capacity";
        }
        if (licenseDetails.getLimitedToHddDeviceCapacityBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToHddDeviceCapacityBytes())
                    + "  HDD device capacity";
        }
        if (licenseDetails.getLimitedToSsdDeviceCapacityBytes() > 0) {
            description += ", limited to " + DurationFormat.formatBytes(licenseDetails.getLimitedToSsdDeviceCapacityBytes())
                    + " flash device capacity";
        }
        if (licenseDetails.getLimitedToTotalFiles() > 0) {
            description += ", limited to " + licenseDetails.getLimitedToTotalFiles() + " files";
        }
        if (licenseDetails.getLimitedToTotalVolumes() > 0) {
            description += ", limited to " + licenseDetails.getLimitedToTotalVolumes() + " volumes";
        }
        // Both messages are always appended, with a single space between them; for details with
        // neither message set this adds just the space.
        description += licenseDetails.getLicenseInfoMessage() + " " + licenseDetails.getLicenseWarningMessage();
        return description;
    }

    /**
     * Combines the stored license warning with one line per quota column for the system consumer.
     * Unknown units throw, so no partial text is returned in that case.
     */
    public static String buildLicenseWarnings(QuotaManager quotaManager, LICENSE$LicenseDetails licenseDetails) throws ErrorResponseException {
        final Set<QUOTADATAMODEL$Resource$Unit> quotaTypes = quotaManager.getEnforcedResourceUnits();
        // Details without a key id or customer id, such as evaluation or failed-lookup details,
        // get only their own warning, and so does an empty set of enforced quota units.
        if(!licenseDetails.hasKeyId() || !licenseDetails.hasCustomerId() || quotaTypes.isEmpty()) {
            return licenseDetails.getLicenseWarningMessage();
        }

        StringBuilder warnings = new StringBuilder();
        if(licenseDetails.hasLicenseWarningMessage()) {
            warnings.append(licenseDetails.getLicenseWarningMessage());
        }

        // Read-only details skip the quota lines and return just the license warning, or an empty
        // string if there is none.
        if(licenseDetails.getIsReadOnly()) {
            return warnings.toString();
        }

        // Append a warning line for every reported limit
        Collection<QUOTADATAMODEL$QuotaResourceUsage> columns =
                quotaManager.loadEntities(
                        Collections.singleton(QuotaDatabase.SYSTEM_CONSUMER),
                        quotaTypes,
                        null);

        // This newline separates the license warning from the quota lines. It is added even when
        // no columns come back, so the result then ends with a newline.
        warnings.append("\n");
        // No usage-versus-limit comparison happens here: every returned column yields exactly one
        // line, so which lines appear depends entirely on what loadEntities returned.
        for (QUOTADATAMODEL$QuotaResourceUsage column: columns){
            if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE){
                warnings.append(formatUsageMessage(TOTAL_USAGE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.HDD_ALLOCATED_DISK_SPACE){
                warnings.append(formatUsageMessage(HDD_USAGE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.SSD_ALLOCATED_DISK_SPACE) {
                warnings.append(formatUsageMessage(SSD_USAGE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE) {
                warnings.append(formatUsageMessage(TOTAL_DEVICE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE) {
                warnings.append(formatUsageMessage(HDD_DEVICE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else if (column.getLimit().getUnit() ==
                    QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE) {
                warnings.append(formatUsageMessage(SSD_DEVICE_EXCEEDED_MESSAGE,
                        column.getCurrentUsage().getValue(), column.getLimit().getValue()));
            } else {
                // Any unit outside the six handled ones aborts the whole method, and the warnings
                // collected so far are dropped.
                throw new ErrorResponseException(
                        RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Unknown limit type: " + column.getLimit().getUnit().name());
            }
            warnings.append("\n");
        }

        return warnings.toString();
    }


    /**
     * When formatBytes renders usage and limit as the same text, the exact byte counts are used
     * instead, so the message still shows why the usage exceeds the limit. For example, 1000000001
     * and 1000000000 would print as "1000000001 bytes" and "1000000000 bytes".
     */
    private static String formatUsageMessage(String template, long value1, long value2) {
        String value1Str = DurationFormat.formatBytes(value1);
        String value2Str = DurationFormat.formatBytes(value2);
        if (value1Str.equals(value2Str)) {
            return String.format(template, value1 + " bytes", value2 + " bytes");
        } else {
            return String.format(template, value1Str, value2Str);
        }
    }
}
