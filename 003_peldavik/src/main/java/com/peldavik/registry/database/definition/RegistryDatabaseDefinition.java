/*
 * Declares the registry database schema: a fixed list of table definitions handed to
 * TableDatabase, plus the schema version this database reports. Each definition binds a table
 * handle to a numeric type. Persistent, collection and tenant tables also take a protobuf default
 * instance. Collection and secondary index tables carry a key prefix, and each index names its
 * primary table and the function that derives index keys from primary records. Several tables
 * share one type number and differ only by prefix, so a new table under an existing type needs a
 * prefix not yet used there.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATION$PersistentAlert;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$DeviceIdCounter;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$SharedSecrets;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.DIRDATAMODEL$UuidRecord;
import com.peldavik.proto.DIRDATAMODEL$VersionInformation;
import com.peldavik.proto.FEDERATION;
import com.peldavik.proto.FEDERATION$RemoteClusterConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$ClusterMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION$ExportGroup;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$LicenseKey;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTORE$EncryptedKey;
import com.peldavik.proto.KEYSTORE$KeyStoreSlot;
import com.peldavik.proto.KEYSTORE$VolumeKeyStore;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL$NotificationRule;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRuleSet;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.VIRTUALIP;
import com.peldavik.proto.VIRTUALIP$VirtualIpLease;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration;
import com.peldavik.registry.audit.AuditLog;
import com.peldavik.registry.database.DatabaseChangeStreamer;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.TableDatabase;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TaskTableExtension;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.TaskStore;

import static com.peldavik.registry.database.TableDefinition.collectionTable;
import static com.peldavik.registry.database.TableDefinition.persistentTable;
import static com.peldavik.registry.database.TableDefinition.secondaryIndexTable;
import static com.peldavik.registry.database.TableDefinition.tenantTable;

/**
 * The table list is static, so every instance has the same tables; only the config and change
 * streamer differ between instances.
 */
public class RegistryDatabaseDefinition extends TableDatabase {
    /**
     * All these type numbers are distinct, but they are neither contiguous nor in declaration
     * order: 4, 6 and 8 appear nowhere here, and TYPE_DEVICE_INDEX is 19. A new table type needs a
     * number not already taken.
     */
    public static final int TYPE_VERSION_INFORMATION      = 0;
    /**
     * Type of the VOLUME_REGISTRY table of UuidRecord values, which is the primary table for the
     * three index tables under TYPE_VOLUME_INDEX.
     */
    public static final int TYPE_VOLUME_REGISTRY          = 1;
    /**
     * Type of the DEVICE_ID_COUNTER table, which holds DeviceIdCounter messages.
     */
    public static final int TYPE_DEVICE_ID_COUNTER        = 2;
    /**
     * Type of the DEVICES table of StorageDevice records, which is the primary table for all three
     * TYPE_DEVICE_INDEX tables.
     */
    public static final int TYPE_DEVICES                  = 3;
    /**
     * Shared by three index tables over DEVICES, told apart by the prefixes 2fu:, 2sl: and 2ms:.
     * Their keys come from DeviceRegistry.deviceIdFunction, serialKeyFunction and
     * modelKeyFunction, in that order.
     */
    public static final int TYPE_DEVICE_INDEX             = 19;
    /**
     * Type of SERVICE_REGISTRY, which holds NetworkServiceRegistration messages.
     */
    public static final int TYPE_SERVICE_REGISTRY         = 5;
    /**
     * Type of SECRETS, which holds SharedSecrets messages.
     */
    public static final int TYPE_SECRETS                  = 7;
    /**
     * The most shared type: twenty tables use it, nineteen collections plus the
     * QUOTA_POOLS_BY_CONSUMER index, each with its own prefix. Every prefix has its only colon at
     * the end, so no prefix is the start of another; pr: and prs:, or vip: and vipc:, stay
     * distinct.
     */
    public static final int TYPE_CONFIGURATION            = 9;
    /**
     * Shared by the three index tables over VOLUME_REGISTRY, prefixed 2vn:, 2bn: and 2dbt:. They
     * are keyed by VolumeStore's volume name, bucket name and default bucket tenant id functions.
     */
    public static final int TYPE_VOLUME_INDEX             = 10;
    /**
     * Type of ALERTS, which holds PersistentAlert messages.
     */
    public static final int TYPE_ALERTS                   = 11;
    /**
     * Type of AUDITING, the AuditEvent table that the TYPE_AUDIT_INDEX table indexes.
     */
    public static final int TYPE_AUDITING                 = 12;
    /**
     * Used only by AUDIT_EVENT_TIME_INDEX, with prefix 2et:, whose keys come from
     * AuditLog.eventTimeKeyFunction.
     */
    public static final int TYPE_AUDIT_INDEX              = 13;
    /**
     * Type of MAINTENANCE_TASKS. It is the one tenantTable in the list and is built with
     * PersistentTaskState values and a TaskTableExtension.
     */
    public static final int TYPE_MAINTENANCE_TASKS        = 14;
    /**
     * Shared by the two index tables over MAINTENANCE_TASKS: 2tu: is keyed by
     * TaskStore.TASK_FROM_STATE_FUNCTION and 2rs: by TaskStore.SERVICE_UUID_FUNCTION.
     */
    public static final int TYPE_MAINTENANCE_INDEX        = 15;
    /**
     * Type of VOLUME_USAGE, which holds VolumeUsage messages.
     */
    public static final int TYPE_VOLUME_USAGE             = 16;
    /**
     * Type of LABELS, which holds StoredLabel messages.
     */
    public static final int TYPE_LABELS                   = 17;
    /**
     * Shared by four keystore collections with prefixes v:, km:, kv: and s:. ENCRYPTED_MASTER_KEYS
     * and ENCRYPTED_VOLUME_KEYS both store EncryptedKey, so only km: versus kv: keeps them apart.
     */
    public static final int TYPE_KEYSTORE                 = 18;

    /**
     * Each secondaryIndexTable entry comes after the primary table it names, and all index
     * prefixes begin with 2. The factories differ in their arguments: persistentTable takes no
     * prefix, and collectionTable adds one. secondaryIndexTable takes a primary handle and a key
     * function in place of a default instance. tenantTable takes an extension object.
     */
    static final TableDefinition[] TABLE_DEFINITIONS = {
            persistentTable(DIRDATAMODEL$TableHandle.VERSION_INFORMATION,
                    TYPE_VERSION_INFORMATION, DIRDATAMODEL$VersionInformation.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.VOLUME_REGISTRY, TYPE_VOLUME_REGISTRY,
                    DIRDATAMODEL$UuidRecord.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.DEVICE_ID_COUNTER, TYPE_DEVICE_ID_COUNTER,
                    DIRDATAMODEL$DeviceIdCounter.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.DEVICES, TYPE_DEVICES,
                    DIRDATAMODEL$StorageDevice.getDefaultInstance()),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.DEVICE_FS_UUID_INDEX, TYPE_DEVICE_INDEX,
                    "2fu:",
                    DIRDATAMODEL$TableHandle.DEVICES, DeviceRegistry.deviceIdFunction),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.DEVICE_SERVICE_LOCATION_INDEX,
                    TYPE_DEVICE_INDEX, "2sl:", DIRDATAMODEL$TableHandle.DEVICES,
                    DeviceRegistry.serialKeyFunction),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.DEVICE_MODEL_SERIAL_NO_INDEX,
                    TYPE_DEVICE_INDEX, "2ms:", DIRDATAMODEL$TableHandle.DEVICES,
                    DeviceRegistry.modelKeyFunction),
            persistentTable(DIRDATAMODEL$TableHandle.SERVICE_REGISTRY, TYPE_SERVICE_REGISTRY,
                    DIRDATAMODEL$NetworkServiceRegistration.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.SECRETS, TYPE_SECRETS,
                    DIRDATAMODEL$SharedSecrets.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.FAILURE_DOMAINS, TYPE_CONFIGURATION, "fd:",
                    GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.TENANT_DOMAINS, TYPE_CONFIGURATION, "td:",
                    TENANTDATAMODEL$TenantDomainConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.USERS, TYPE_CONFIGURATION, "u:",
                    USERDATAMODEL$UserConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS, TYPE_CONFIGURATION, "qp:",
                    QUOTADATAMODEL$QuotaPool.getDefaultInstance()),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS_BY_CONSUMER, TYPE_CONFIGURATION,
                    "2qpbc:", DIRDATAMODEL$TableHandle.QUOTA_POOLS,
                    QuotaPoolDao.consumerKeyFunction),
            collectionTable(DIRDATAMODEL$TableHandle.VOLUME_CONFIGURATIONS, TYPE_CONFIGURATION,
                    "vc:", VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.RULES, TYPE_CONFIGURATION, "ar:",
                    AUTOMATION$RuleDescriptor.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.SYSTEM_CONFIGURATION, TYPE_CONFIGURATION, "sy:",
                    GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.LICENSE_KEY, TYPE_CONFIGURATION, "lic:",
                    GLOBALCONFIGURATION$LicenseKey.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.CERTIFICATE_AUTHORITIES, TYPE_CONFIGURATION,
                    "ca:", CERTIFICATE$CertificateAuthority.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.CERTIFICATES, TYPE_CONFIGURATION,
                    "crt:", CERTIFICATE$Certificate.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.CERTIFICATE_SIGNING_REQUESTS,
                    TYPE_CONFIGURATION, "csr:", CERTIFICATE$CertificateSigningRequest.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.VIRTUALIP, TYPE_CONFIGURATION, "vip:",
                    VIRTUALIP$VirtualIpLease.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.CLUSTER_CONFIGURATION, TYPE_CONFIGURATION, "cc:",
                    GLOBALCONFIGURATION$ClusterMetadata.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.POLICY_RULE_SETS, TYPE_CONFIGURATION, "prs:",
                    POLICIESDATAMODEL$PolicyRuleSet.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.POLICY_RULES, TYPE_CONFIGURATION, "pr:",
                    POLICIESDATAMODEL$PolicyRule.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.NOTIFICATION_RULES, TYPE_CONFIGURATION,
                    "nr:", NOTIFICATIONSDATAMODEL$NotificationRule.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.REMOTE_CLUSTERS, TYPE_CONFIGURATION,
                    "frc:", FEDERATION$RemoteClusterConfiguration.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.EXPORTS, TYPE_CONFIGURATION, "ex:",
                    GLOBALCONFIGURATION$ExportGroup.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.VIRTUAL_IP_CONFIGURATION, TYPE_CONFIGURATION,
                    "vipc:", GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance()),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.VOLUME_NAME_INDEX, TYPE_VOLUME_INDEX,
                    "2vn:", DIRDATAMODEL$TableHandle.VOLUME_REGISTRY, VolumeStore.volumeNameKeyFunction),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.BUCKET_NAME_INDEX, TYPE_VOLUME_INDEX,
                    "2bn:", DIRDATAMODEL$TableHandle.VOLUME_REGISTRY, VolumeStore.bucketNameKeyFunction),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.DEFAULT_BUCKET_TENANT_ID_INDEX,
                    TYPE_VOLUME_INDEX, "2dbt:", DIRDATAMODEL$TableHandle.VOLUME_REGISTRY,
                    VolumeStore.defaultBucketTenantIdKeyFunction),
            persistentTable(DIRDATAMODEL$TableHandle.ALERTS, TYPE_ALERTS,
                    AUTOMATION$PersistentAlert.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.AUDITING, TYPE_AUDITING,
                    DIRDATAMODEL$AuditEvent.getDefaultInstance()),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.AUDIT_EVENT_TIME_INDEX, TYPE_AUDIT_INDEX,
                    "2et:", DIRDATAMODEL$TableHandle.AUDITING, AuditLog.eventTimeKeyFunction),
            tenantTable(DIRDATAMODEL$TableHandle.MAINTENANCE_TASKS, TYPE_MAINTENANCE_TASKS,
                    MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance(),
                    new TaskTableExtension()),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.MAINTENANCE_TASK_TARGET_INDEX,
                    TYPE_MAINTENANCE_INDEX, "2tu:",
                    DIRDATAMODEL$TableHandle.MAINTENANCE_TASKS,
                    TaskStore.TASK_FROM_STATE_FUNCTION),
            secondaryIndexTable(DIRDATAMODEL$TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX,
                    TYPE_MAINTENANCE_INDEX, "2rs:",
                    DIRDATAMODEL$TableHandle.MAINTENANCE_TASKS,
                    TaskStore.SERVICE_UUID_FUNCTION),
            persistentTable(DIRDATAMODEL$TableHandle.VOLUME_USAGE, TYPE_VOLUME_USAGE,
                    ACCOUNTINGDATAMODEL$VolumeUsage.getDefaultInstance()),
            persistentTable(DIRDATAMODEL$TableHandle.LABELS, TYPE_LABELS,
                    DIRDATAMODEL$StoredLabel.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.VOLUME_KEY_STORES, TYPE_KEYSTORE, "v:",
                    KEYSTORE$VolumeKeyStore.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.ENCRYPTED_MASTER_KEYS, TYPE_KEYSTORE, "km:",
                    KEYSTORE$EncryptedKey.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.ENCRYPTED_VOLUME_KEYS, TYPE_KEYSTORE, "kv:",
                    KEYSTORE$EncryptedKey.getDefaultInstance()),
            collectionTable(DIRDATAMODEL$TableHandle.KEYSTORE_SLOTS, TYPE_KEYSTORE, "s:",
                    KEYSTORE$KeyStoreSlot.getDefaultInstance()),

    };

    /**
     * Returned by getVersion. The migration runner loops only up to the target it is given, and
     * addMigration asserts against that target, so a migration numbered above the runner's target
     * never runs.
     */
    public static final int CURRENT_VERSION = 9;

    /**
     * Passes config, streamer and the whole TABLE_DEFINITIONS array to TableDatabase, so callers
     * cannot choose a subset of tables.
     */
    public RegistryDatabaseDefinition(DatabaseConfig config, DatabaseChangeStreamer streamer) {
        super(config, streamer, TABLE_DEFINITIONS);
    }

    /**
     * Returns the constant, not the version stored in VERSION_INFORMATION, which
     * SchemaMigrationRunner tracks separately under VERSION_INFO_KEY.
     */
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }
}
