/*
 * Builds a protobuf file descriptor once, when the class is initialized, from serialized
 * descriptor data, linking it against the descriptor of VOLUMECONFIGURATION, on which it depends.
 * The static initializer then walks the built descriptor by position. Each top-level message comes
 * from getMessageTypes() and each nested message from its parent's getNestedTypes(). Each
 * descriptor is stored beside a FieldAccessorTable that names that message's fields in declaration
 * order. All 52 package-private fields are final and assigned exactly once in that block. If the
 * build throws, the class cannot be initialized and every later use of it fails.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Holds the file descriptor plus one descriptor and accessor table for each message type: 26
 * pairs, made of 21 top-level messages and 5 nested ones. Enum types get no entry. The members are
 * package-private, so they can be reached only from com.peldavik.proto.
 */
public final class DIRDATAMODEL {

    /**
     * Top-level message at index 0 of the file's message list. Its accessor table below is built
     * from this exact reference.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_SecondaryIndexValue_descriptor;
    /**
     * Table for index 0, holding one field name, PrimaryKey.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_SecondaryIndexValue_fieldAccessorTable;
    /**
     * Top-level message at index 1.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_DeviceContent_descriptor;
    /**
     * Table with nine names, one for each field of the index-1 message, paired by position.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_DeviceContent_fieldAccessorTable;
    /**
     * Top-level message at index 2. It is also the parent whose getNestedTypes() list supplies the
     * two nested descriptors that follow.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_StorageDevice_descriptor;
    /**
     * Table with 22 names. Position is the only link between a name and a field, so this list must
     * match the message's field order exactly.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_StorageDevice_fieldAccessorTable;
    /**
     * First nested message of the index-2 message, taken from that parent's nested list, not from
     * the file-level list.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_StorageDevice_DeviceHealth_descriptor;
    /**
     * Table with two names for the first nested message of index 2.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_StorageDevice_DeviceHealth_fieldAccessorTable;
    /**
     * Second nested message (nested index 1) of the index-2 message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_StorageDevice_DeviceHealthMetricSample_descriptor;
    /**
     * Table with five names for that second nested message.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_StorageDevice_DeviceHealthMetricSample_fieldAccessorTable;
    /**
     * Top-level message at index 3. Nested messages never occupy slots in the top-level list, so
     * the count simply continues from 2.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_NetworkEndpoint_descriptor;
    /**
     * Table with three names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_NetworkEndpoint_fieldAccessorTable;
    /**
     * Top-level message at index 4.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_NetworkServiceRegistration_descriptor;
    /**
     * Table with eleven names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_NetworkServiceRegistration_fieldAccessorTable;
    /**
     * Top-level message at index 5.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_AuditEvent_descriptor;
    /**
     * Table with six names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_AuditEvent_fieldAccessorTable;
    /**
     * Top-level message at index 6.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_FilesystemVolumeReplica_descriptor;
    /**
     * Table with a single name, DeviceId.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_FilesystemVolumeReplica_fieldAccessorTable;
    /**
     * Top-level message at index 7.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_WebsiteConfiguration_descriptor;
    /**
     * Table with two names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_WebsiteConfiguration_fieldAccessorTable;
    /**
     * Top-level message at index 8.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_CORSConfiguration_descriptor;
    /**
     * Table with one name.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_CORSConfiguration_fieldAccessorTable;
    /**
     * Top-level message at index 9.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_CORSRule_descriptor;
    /**
     * Table with five names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_CORSRule_fieldAccessorTable;
    /**
     * Top-level message at index 10, the parent of one nested message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_S3Metadata_descriptor;
    /**
     * Table with four names. The last one keeps its capital prefix as written.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_S3Metadata_fieldAccessorTable;
    /**
     * Nested message 0 of the index-10 message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_S3Metadata_Bucket_descriptor;
    /**
     * Table with eight names for that nested message.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_S3Metadata_Bucket_fieldAccessorTable;
    /**
     * Top-level message at index 11.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_AsyncReplicationSource_descriptor;
    /**
     * Table with four names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_AsyncReplicationSource_fieldAccessorTable;
    /**
     * Top-level message at index 12, the parent of one nested message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_AsyncReplicationState_descriptor;
    /**
     * Table with three names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_AsyncReplicationState_fieldAccessorTable;
    /**
     * Nested message 0 of the index-12 message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_AsyncReplicationState_LogSequenceNumber_descriptor;
    /**
     * Table with two names, EpochNo and SequenceNo.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_AsyncReplicationState_LogSequenceNumber_fieldAccessorTable;
    /**
     * Top-level message at index 13.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_FilesystemVolume_descriptor;
    /**
     * Table with 21 names, the longest list after the index-2 table.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_FilesystemVolume_fieldAccessorTable;
    /**
     * Top-level message at index 14.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_VolumeConfigurationRecord_descriptor;
    /**
     * Table with one name, VolumeConfiguration.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_VolumeConfigurationRecord_fieldAccessorTable;
    /**
     * Top-level message at index 15.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_UuidRecord_descriptor;
    /**
     * Table with one name, Volume.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_UuidRecord_fieldAccessorTable;
    /**
     * Top-level message at index 16.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_DeviceIdCounter_descriptor;
    /**
     * Table with one name, NextDeviceId.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_DeviceIdCounter_fieldAccessorTable;
    /**
     * Top-level message at index 17.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_ConfigurationRecord_descriptor;
    /**
     * Table with one name, VolumeConfiguration. This is the same text as in the index-14 table,
     * but it is tied to a different descriptor.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_ConfigurationRecord_fieldAccessorTable;
    /**
     * Top-level message at index 18, the parent of one nested message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_SharedSecrets_descriptor;
    /**
     * Table with one name, SharedSecret.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_SharedSecrets_fieldAccessorTable;
    /**
     * Nested message 0 of the index-18 message.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_SharedSecrets_SharedSecret_descriptor;
    /**
     * Table with three names for that nested message.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_SharedSecrets_SharedSecret_fieldAccessorTable;
    /**
     * Top-level message at index 19.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_VersionInformation_descriptor;
    /**
     * Table with one name, DatabaseVersion.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_VersionInformation_fieldAccessorTable;
    /**
     * Top-level message at index 20, the last of the 21 top-level entries.
     */
    static final Descriptors.Descriptor
            internal_static_peldavik_dir_db_StoredLabel_descriptor;
    /**
     * Table with five names.
     */
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_peldavik_dir_db_StoredLabel_fieldAccessorTable;

    /**
     * The class carries only static state, and the private constructor means no instance is ever
     * created.
     */
    private DIRDATAMODEL() {
    }

    /**
     * The body is empty, so a call leaves the given registry exactly as it was.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * ExtensionRegistry extends ExtensionRegistryLite, so this overload just forwards and,
     * likewise, registers nothing.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The cast makes overload resolution pick the Lite method. Without it, this method would
        // call itself and recurse until the stack overflows.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor built in the static initializer. Code outside the class can only call
     * this after initialization has finished, so it never sees the unset value.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Stays null until the build call in the static block returns. If that call throws,
     * initialization fails and nothing can read this field afterwards.
     */
    private static Descriptors.FileDescriptor descriptor;

    static {
        // A one-element array of string literals that the compiler joins into a single constant.
        // The library concatenates all elements and treats each character as one byte of
        // serialized descriptor data. Any hand edit breaks the length prefixes inside that data.
        String[] descriptorData = {
                "\n\033registry/DIRDATAMODEL.proto\022\017peldavik." +
                "dir.db\032\"registry/VOLUMECONFIGURATION.pro" +
                "to\"*\n\023SecondaryIndexValue\022\023\n\013primary_key" +
                "\030\001 \003(\t\"\221\003\n\rDeviceContent\022@\n\014content_type" +
                "\030\001 \001(\0162*.peldavik.dir.db.DeviceContent.C" +
                "ontentType\022\024\n\014service_uuid\030\002 \001(\t\022\034\n\024last" +
                "_seen_mount_path\030\003 \001(\t\022\036\n\026last_seen_serv" +
                "ice_uuid\030\004 \001(\t\022\036\n\026last_seen_service_name" +
                "\030\005 \001(\t\022!\n\031last_content_available_ms\030\006 \001(" +
                "\003\022#\n\033last_content_unavailable_ms\030\007 \001(\003\022!" +
                "\n\031last_seen_device_location\030\010 \001(\t\022\032\n\022der" +
                "egistered_at_ms\030\t \001(\003\"C\n\013ContentType\022\017\n\013" +
                "DATA_DEVICE\020\n\022\023\n\017METADATA_DEVICE\020\013\022\016\n\nDI" +
                "R_DEVICE\020\014\"\374\016\n\rStorageDevice\022\021\n\tdevice_i" +
                "d\030\001 \001(\003\022\024\n\014device_label\030\002 \001(\t\022<\n\rdevice_" +
                "status\030\003 \001(\0162%.peldavik.dir.db.StorageDe" +
                "vice.Status\022Q\n\037latest_device_mode_change" +
                "_owner\030\022 \001(\0162(.peldavik.dir.db.StorageDe" +
                "vice.OwnerType\022/\n\007content\030\004 \003(\0132\036.peldav" +
                "ik.dir.db.DeviceContent\022\014\n\004tags\030\005 \003(\t\022\034\n" +
                "\024device_serial_number\030\006 \001(\t\022\024\n\014device_mo" +
                "del\030\007 \001(\t\022\027\n\017last_cleanup_ms\030\010 \001(\003\022P\n\022de" +
                "tected_disk_type\030\t \001(\0162+.peldavik.dir.db" +
                ".StorageDevice.HardwareType:\007UNKNOWN\022<\n\n" +
                "led_status\030\n \001(\0162(.peldavik.dir.db.Stora" +
                "geDevice.LEDStatus\022\026\n\016last_fstrim_ms\030\014 \001" +
                "(\003\022B\n\rdevice_health\030\r \001(\0132+.peldavik.dir" +
                ".db.StorageDevice.DeviceHealth\022\\\n\033device" +
                "_health_metric_sample\030\025 \001(\01327.peldavik.d" +
                "ir.db.StorageDevice.DeviceHealthMetricSa" +
                "mple\022 \n\030last_device_available_ms\030\016 \001(\003\022\035" +
                "\n\025device_empty_since_ms\030\024 \001(\003\022G\n\013mount_s" +
                "tate\030\017 \001(\0162).peldavik.dir.db.StorageDevi" +
                "ce.MountState:\007MOUNTED\022j\n\035filesystem_che" +
                "ck_before_mount\030\021 \001(\01629.peldavik.dir.db." +
                "StorageDevice.FileSystemCheckBeforeMount" +
                ":\010DISABLED\022a\n\022trim_device_method\030\023 \001(\0162/" +
                ".peldavik.dir.db.StorageDevice.TrimDevic" +
                "eMethod:\024DISCARD_MOUNT_OPTION\022\017\n\007fs_uuid" +
                "\030\020 \001(\t\022\027\n\017device_capacity\030\026 \001(\003\022!\n\031creat" +
                "ed_by_rpc_request_id\030\027 \001(\003\032\266\001\n\014DeviceHea" +
                "lth\022^\n\rhealth_status\030\001 \001(\0162>.peldavik.di" +
                "r.db.StorageDevice.DeviceHealth.DeviceHe" +
                "althStatus:\007HEALTHY\022\024\n\014error_report\030\002 \001(" +
                "\t\"0\n\022DeviceHealthStatus\022\013\n\007HEALTHY\020\001\022\r\n\t" +
                "DEFECTIVE\020\002\032\262\001\n\030DeviceHealthMetricSample" +
                "\022\024\n\014timestamp_ms\030\001 \001(\003\022\026\n\016io_error_count" +
                "\030\002 \001(\003\022$\n\034corrupted_on_disk_data_count\030\003" +
                " \001(\003\022!\n\031data_stalled_thread_count\030\004 \001(\003\022" +
                "\037\n\027db_stalled_thread_count\030\005 \001(\003\"P\n\006Stat" +
                "us\022\n\n\006ONLINE\020\001\022\013\n\007OFFLINE\020\002\022\t\n\005DRAIN\020\003\022\016" +
                "\n\nREGENERATE\020\006\022\022\n\016DECOMMISSIONED\020\005\")\n\tOw" +
                "nerType\022\010\n\004USER\020\000\022\022\n\016HEALTH_MANAGER\020\001\"r\n" +
                "\014HardwareType\022\013\n\007UNKNOWN\020\001\022\021\n\rROTATING_D" +
                "ISK\020\002\022\024\n\020SOLID_STATE_DISK\020\003\022\021\n\rSHINGLED_" +
                "DISK\020\004\022\031\n\025SOLID_STATE_DISK_NVME\020\005\"*\n\tLED" +
                "Status\022\007\n\003OFF\020\001\022\n\n\006LOCATE\020\002\022\010\n\004FAIL\020\003\"(\n" +
                "\nMountState\022\013\n\007MOUNTED\020\001\022\r\n\tUNMOUNTED\020\002\"" +
                "7\n\032FileSystemCheckBeforeMount\022\013\n\007ENABLED" +
                "\020\001\022\014\n\010DISABLED\020\002\"G\n\020TrimDeviceMethod\022\010\n\004" +
                "NONE\020\001\022\030\n\024DISCARD_MOUNT_OPTION\020\002\022\017\n\013FSTR" +
                "IM_TASK\020\003\"\245\001\n\017NetworkEndpoint\022;\n\010protoco" +
                "l\030\001 \001(\0162).peldavik.dir.db.NetworkEndpoin" +
                "t.Protocol\022\022\n\nip_address\030\002 \001(\t\022\014\n\004port\030\003" +
                " \001(\005\"3\n\010Protocol\022\t\n\005PLAIN\020\001\022\010\n\004HTTP\020\002\022\t\n" +
                "\005HTTPS\020\003\022\007\n\003NFS\020\004\"\372\004\n\032NetworkServiceRegi" +
                "stration\022\014\n\004uuid\030\001 \001(\t\022$\n\034last_registere" +
                "d_timestamp_ms\030\002 \001(\003\022;\n\021network_addresse" +
                "s\030\003 \003(\0132 .peldavik.dir.db.NetworkEndpoin" +
                "t\0227\n\rstatus_server\030\004 \001(\0132 .peldavik.dir." +
                "db.NetworkEndpoint\022M\n\014service_type\030\005 \001(\016" +
                "27.peldavik.dir.db.NetworkServiceRegistr" +
                "ation.ServiceType\022\020\n\010hostname\030\006 \001(\t\022D\n\032a" +
                "dditional_service_address\030\007 \001(\0132 .peldav" +
                "ik.dir.db.NetworkEndpoint\022\024\n\014rdma_enable" +
                "d\030\010 \001(\010\022\033\n\023status_server_token\030\t \001(\t\022\030\n\020" +
                "service_revision\030\n \001(\003\022$\n\034x509_certifica" +
                "te_fingerprint\030\013 \001(\t\"\227\001\n\013ServiceType\022\024\n\020" +
                "METADATA_SERVICE\020\001\022\023\n\017STORAGE_SERVICE\020\002\022" +
                "\025\n\021DIRECTORY_SERVICE\020\003\022\n\n\006CLIENT\020\004\022\r\n\tAP" +
                "I_PROXY\020\005\022\r\n\tNFS_PROXY\020\006\022\016\n\nWEBCONSOLE\020\007" +
                "\022\014\n\010S3_PROXY\020\010\"\306\002\n\nAuditEvent\022\024\n\014timesta" +
                "mp_ms\030\001 \001(\003\022\020\n\010username\030\002 \001(\t\022=\n\014subject" +
                "_type\030\003 \001(\0162\'.peldavik.dir.db.AuditEvent" +
                ".SubjectType\022\022\n\nsubject_id\030\004 \001(\t\022\016\n\006acti" +
                "on\030\005 \001(\t\022\017\n\007comment\030\006 \001(\t\"\233\001\n\013SubjectTyp" +
                "e\022\n\n\006DEVICE\020\001\022\n\n\006VOLUME\020\002\022\010\n\004TASK\020\003\022\021\n\rC" +
                "ONFIGURATION\020\004\022\010\n\004USER\020\005\022\030\n\024VOLUME_CONFI" +
                "GURATION\020\006\022\t\n\005QUOTA\020\007\022\010\n\004RULE\020\010\022\017\n\013POLIC" +
                "Y_RULE\020\t\022\r\n\tKEY_STORE\020\n\",\n\027FilesystemVol" +
                "umeReplica\022\021\n\tdevice_id\030\001 \001(\003\"A\n\024Website" +
                "Configuration\022\020\n\010hostname\030\001 \003(\t\022\027\n\017index" +
                "_page_name\030\002 \001(\t\"A\n\021CORSConfiguration\022,\n" +
                "\tcors_rule\030\001 \003(\0132\031.peldavik.dir.db.CORSR" +
                "ule\"\202\001\n\010CORSRule\022\026\n\016allowed_origin\030\001 \001(\t" +
                "\022\026\n\016allowed_method\030\002 \003(\t\022\025\n\rexpose_heade" +
                "r\030\003 \003(\t\022\026\n\016allowed_header\030\004 \003(\t\022\027\n\017max_a" +
                "ge_seconds\030\005 \001(\005\"\262\005\n\nS3Metadata\022\037\n\027exclu" +
                "sive_volume_bucket\030\003 \001(\010\0223\n\007buckets\030\004 \003(" +
                "\0132\".peldavik.dir.db.S3Metadata.Bucket\022\026\n" +
                "\016tenant_default\030\005 \001(\010\022%\n\031OBSOLETE_defaul" +
                "t_for_user\030\001 \001(\tB\002\030\001\032\250\003\n\006Bucket\022\014\n\004name\030" +
                "\001 \001(\t\022\032\n\016OBSOLETE_owner\030\002 \001(\tB\002\030\001\022>\n\022cor" +
                "s_configuration\030\003 \001(\0132\".peldavik.dir.db." +
                "CORSConfiguration\022D\n\025website_configurati" +
                "on\030\004 \001(\0132%.peldavik.dir.db.WebsiteConfig" +
                "uration\022G\n\021bucket_versioning\030\005 \001(\0162,.pel" +
                "davik.dir.db.S3Metadata.BucketVersioning" +
                "\022*\n\"object_lock_default_retention_days\030\006" +
                " \001(\005\022+\n#object_lock_default_retention_ye" +
                "ars\030\007 \001(\005\022L\n\030object_lock_default_mode\030\010 " +
                "\001(\0162*.peldavik.dir.db.S3Metadata.ObjectL" +
                "ockMode\"2\n\020BucketVersioning\022\007\n\003OFF\020\000\022\006\n\002" +
                "ON\020\001\022\r\n\tSUSPENDED\020\002\"0\n\016ObjectLockMode\022\016\n" +
                "\nCOMPLIANCE\020\001\022\016\n\nGOVERNANCE\020\002\"\246\001\n\026AsyncR" +
                "eplicationSource\022+\n\037OBSOLETE_remote_regi" +
                "stry_target\030\001 \003(\tB\002\030\001\022\033\n\023remote_cluster_" +
                "uuid\030\003 \001(\t\022\032\n\022remote_volume_uuid\030\002 \001(\t\022&" +
                "\n\036external_storage_location_uuid\030\004 \001(\t\"\223" +
                "\003\n\025AsyncReplicationState\022X\n\026last_copied_" +
                "source_lsn\030\003 \001(\01328.peldavik.dir.db.Async" +
                "ReplicationState.LogSequenceNumber\022,\n$la" +
                "st_copied_volume_iteration_file_id\030\004 \001(\003" +
                "\022\\\n\023preprocessing_state\030\005 \001(\01629.peldavik" +
                ".dir.db.AsyncReplicationState.Preprocess" +
                "ingState:\004NONE\032:\n\021LogSequenceNumber\022\020\n\010e" +
                "poch_no\030\001 \001(\005\022\023\n\013sequence_no\030\002 \001(\003\"X\n\022Pr" +
                "eprocessingState\022\010\n\004NONE\020\000\022\022\n\016VOLUME_FET" +
                "CHED\020\001\022\026\n\022METADATA_PROCESSED\020\002\022\014\n\010FINISH" +
                "ED\020\003\"\263\006\n\020FilesystemVolume\022\014\n\004uuid\030\001 \001(\t\022" +
                "\014\n\004name\030\002 \001(\t\0229\n\007replica\030\003 \003(\0132(.peldavi" +
                "k.dir.db.FilesystemVolumeReplica\022K\n\031pref" +
                "erred_primary_replica\030\021 \001(\0132(.peldavik.d" +
                "ir.db.FilesystemVolumeReplica\022\017\n\007deleted" +
                "\030\004 \001(\010\022$\n\034erasure_request_timestamp_ms\030\023" +
                " \001(\003\0220\n\013s3_metadata\030\005 \001(\0132\033.peldavik.dir" +
                ".db.S3Metadata\022\033\n\023replica_set_version\030\006 " +
                "\001(\003\022\021\n\ttenant_id\030\007 \001(\t\022I\n\030async_replicat" +
                "ion_source\030\013 \001(\0132\'.peldavik.dir.db.Async" +
                "ReplicationSource\022G\n\027async_replication_s" +
                "tate\030\016 \001(\0132&.peldavik.dir.db.AsyncReplic" +
                "ationState\022\027\n\017last_cleanup_ms\030\030 \001(\003\022&\n\036l" +
                "ast_enforce_placement_task_ms\030\020 \001(\003\022\036\n\026l" +
                "ast_finished_scrub_ms\030\t \001(\003\022 \n\030last_succ" +
                "essful_scrub_ms\030\027 \001(\003\022\034\n\024last_tiering_ta" +
                "sk_ms\030\024 \001(\003\022!\n\031last_retention_cleanup_ms" +
                "\030\031 \001(\003\022\025\n\rhas_snapshots\030\022 \001(\010\022\035\n\025creatio" +
                "n_timestamp_ms\030\025 \001(\003\022!\n\031created_by_rpc_r" +
                "equest_id\030\026 \001(\003\022\037\n\027last_periodic_recode_" +
                "ms\030\032 \001(\003J\004\010\010\020\tJ\004\010\n\020\013J\004\010\017\020\020\"^\n\031VolumeConf" +
                "igurationRecord\022A\n\024volume_configuration\030" +
                "\001 \001(\0132#.peldavik.pbrpc.VolumeConfigurati" +
                "on\"?\n\nUuidRecord\0221\n\006volume\030\003 \001(\0132!.pelda" +
                "vik.dir.db.FilesystemVolume\")\n\017DeviceIdC" +
                "ounter\022\026\n\016next_device_id\030\001 \001(\003\"_\n\023Config" +
                "urationRecord\022H\n\024volume_configuration\030\001 " +
                "\001(\0132*.peldavik.dir.db.VolumeConfiguratio" +
                "nRecord\"\210\002\n\rSharedSecrets\022B\n\rshared_secr" +
                "et\030\001 \003(\0132+.peldavik.dir.db.SharedSecrets" +
                ".SharedSecret\032\216\001\n\014SharedSecret\022\025\n\rshared" +
                "_secret\030\001 \001(\014\022#\n\033created_global_timestam" +
                "p_ms\030\002 \001(\003\022B\n\rhash_function\030\003 \001(\0162+.peld" +
                "avik.dir.db.SharedSecrets.HashFunction\"\"" +
                "\n\014HashFunction\022\010\n\004SHA1\020\001\022\010\n\004SHA2\020\002\".\n\022Ve" +
                "rsionInformation\022\030\n\020database_version\030\001 \001" +
                "(\003\"\202\002\n\013StoredLabel\0229\n\tnamespace\030\001 \001(\0162&." +
                "peldavik.dir.db.StoredLabel.Namespace\022<\n" +
                "\013entity_type\030\002 \001(\0162\'.peldavik.dir.db.Sto" +
                "redLabel.EntityType\022\021\n\tentity_id\030\003 \001(\t\022\014" +
                "\n\004name\030\004 \001(\t\022\r\n\005value\030\005 \001(\t\"\027\n\tNamespace" +
                "\022\n\n\006SYSTEM\020\001\"1\n\nEntityType\022\n\n\006VOLUME\020\001\022\n" +
                "\n\006TENANT\020\002\022\013\n\007SERVICE\020\003*\227\010\n\013TableHandle\022" +
                "\027\n\023VERSION_INFORMATION\020\001\022\024\n\020SERVICE_REGI" +
                "STRY\020\002\022\031\n\025VOLUME_CONFIGURATIONS\020\003\022\025\n\021DEV" +
                "ICE_ID_COUNTER\020\004\022\013\n\007DEVICES\020\005\022\023\n\017VOLUME_" +
                "REGISTRY\020\006\022\013\n\007SECRETS\020\007\022\t\n\005RULES\020\010\022\030\n\024SY" +
                "STEM_CONFIGURATION\020\t\022\017\n\013LICENSE_KEY\020\n\022\n\n" +
                "\006ALERTS\020\013\022\023\n\017FAILURE_DOMAINS\020\014\022\022\n\016TENANT" +
                "_DOMAINS\020\r\022\t\n\005USERS\020\016\022\017\n\013QUOTA_POOLS\020\017\022\033" +
                "\n\027QUOTA_POOLS_BY_CONSUMER\020\020\022\025\n\021VOLUME_NA" +
                "ME_INDEX\020\021\022\025\n\021BUCKET_NAME_INDEX\020\022\022\014\n\010AUD" +
                "ITING\020\023\022\032\n\026AUDIT_EVENT_TIME_INDEX\020\024\022\025\n\021M" +
                "AINTENANCE_TASKS\020\025\022!\n\035MAINTENANCE_TASK_T" +
                "ARGET_INDEX\020\026\022%\n!MAINTENANCE_TASK_RUNNIN" +
                "G_AT_INDEX\020\027\022\020\n\014VOLUME_USAGE\020\030\022\033\n\027CERTIF" +
                "ICATE_AUTHORITIES\020\031\022\020\n\014CERTIFICATES\020\032\022 \n" +
                "\034CERTIFICATE_SIGNING_REQUESTS\020\033\022\n\n\006LABEL" +
                "S\020\034\022\r\n\tVIRTUALIP\020\035\022\031\n\025CLUSTER_CONFIGURAT" +
                "ION\020\036\022\024\n\020POLICY_RULE_SETS\020\037\022\020\n\014POLICY_RU" +
                "LES\020 \022\026\n\022NOTIFICATION_RULES\020!\022\025\n\021VOLUME_" +
                "KEY_STORES\020\"\022\031\n\025ENCRYPTED_MASTER_KEYS\020#\022" +
                "\031\n\025ENCRYPTED_VOLUME_KEYS\020$\022\022\n\016KEYSTORE_S" +
                "LOTS\020%\022\023\n\017REMOTE_CLUSTERS\020&\022\036\n\032EXTERNAL_" +
                "STORAGE_LOCATIONS\020\'\022\030\n\024DEVICE_FS_UUID_IN" +
                "DEX\020(\022!\n\035DEVICE_SERVICE_LOCATION_INDEX\020)" +
                "\022 \n\034DEVICE_MODEL_SERIAL_NO_INDEX\020*\022\"\n\036DE" +
                "FAULT_BUCKET_TENANT_ID_INDEX\020+\022\013\n\007EXPORT" +
                "S\020,\022\034\n\030VIRTUAL_IP_CONFIGURATION\020-B\024\n\022com" +
                ".peldavik.proto"
        };
        // Parses the joined data and resolves its cross-file type references against the
        // dependency array. Calling VOLUMECONFIGURATION.getDescriptor() here initializes that
        // class first, so its descriptor exists before linking. If parsing or linking fails, the
        // exception escapes this initializer as ExceptionInInitializerError, and every later use
        // of the class fails with NoClassDefFoundError.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        VOLUMECONFIGURATION.getDescriptor(),
                });
        // getDescriptor() returns non-null here only because the build above has already assigned
        // descriptor. getMessageTypes() lists only top-level messages, in declaration order,
        // leaving out enums and nested types, so index 0 is the first declared message.
        internal_static_peldavik_dir_db_SecondaryIndexValue_descriptor = getDescriptor().getMessageTypes().get(0);
        // The table stores just the descriptor and the names for now. Accessor methods such as get
        // plus each name are looked up reflectively later, when a message class calls
        // ensureFieldAccessorsInitialized with its own classes. The trailing comma in the array
        // adds no element.
        internal_static_peldavik_dir_db_SecondaryIndexValue_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_SecondaryIndexValue_descriptor,
                new String[]{"PrimaryKey",});
        // Every index in this block must track declaration order in the serialized data. If an
        // index shifts, a name list gets bound to a message whose fields differ.
        internal_static_peldavik_dir_db_DeviceContent_descriptor = getDescriptor().getMessageTypes().get(1);
        // Name i belongs to declared field i. Putting one name out of place moves every later
        // accessor onto the wrong field of this message.
        internal_static_peldavik_dir_db_DeviceContent_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_DeviceContent_descriptor,
                new String[]{"ContentType", "ServiceUuid", "LastSeenMountPath", "LastSeenServiceUuid",
                        "LastSeenServiceName", "LastContentAvailableMs", "LastContentUnavailableMs",
                        "LastSeenDeviceLocation", "DeregisteredAtMs",});
        // Must be assigned before the two nested lookups below, because they read their
        // descriptors from this one.
        internal_static_peldavik_dir_db_StorageDevice_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_peldavik_dir_db_StorageDevice_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_StorageDevice_descriptor,
                new String[]{"DeviceId", "DeviceLabel", "DeviceStatus", "LatestDeviceModeChangeOwner", "Content",
                        "Tags", "DeviceSerialNumber", "DeviceModel", "LastCleanupMs", "DetectedDiskType",
                        "LedStatus", "LastFstrimMs", "DeviceHealth", "DeviceHealthMetricSample",
                        "LastDeviceAvailableMs", "DeviceEmptySinceMs", "MountState", "FilesystemCheckBeforeMount",
                        "TrimDeviceMethod", "FsUuid", "DeviceCapacity", "CreatedByRpcRequestId",});
        // Nested messages come from the parent's getNestedTypes(), because the file-level list
        // holds only top-level types. Index 0 here is the first message declared inside the
        // index-2 message.
        internal_static_peldavik_dir_db_StorageDevice_DeviceHealth_descriptor = internal_static_peldavik_dir_db_StorageDevice_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_db_StorageDevice_DeviceHealth_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_StorageDevice_DeviceHealth_descriptor,
                new String[]{"HealthStatus", "ErrorReport",});
        // The nested list is indexed on its own, so this 1 means the second nested message of the
        // index-2 parent and has nothing to do with file-level index 1.
        internal_static_peldavik_dir_db_StorageDevice_DeviceHealthMetricSample_descriptor =
                internal_static_peldavik_dir_db_StorageDevice_descriptor.getNestedTypes().get(1);
        // Five names for the five fields of this nested message, in declaration order.
        internal_static_peldavik_dir_db_StorageDevice_DeviceHealthMetricSample_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_StorageDevice_DeviceHealthMetricSample_descriptor,
                new String[]{"TimestampMs", "IoErrorCount", "CorruptedOnDiskDataCount",
                        "DataStalledThreadCount", "DbStalledThreadCount",});
        // The top-level index resumes at 3, since the two nested messages handled above take no
        // top-level slots.
        internal_static_peldavik_dir_db_NetworkEndpoint_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_peldavik_dir_db_NetworkEndpoint_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_NetworkEndpoint_descriptor,
                new String[]{"Protocol", "IpAddress", "Port",});
        // Index 4 follows the same positional rule as every other top-level lookup.
        internal_static_peldavik_dir_db_NetworkServiceRegistration_descriptor = getDescriptor().getMessageTypes().get(4);
        // Eleven names. The first one, Uuid, is also used in the index-13 table, and each table
        // resolves its names only against its own message class.
        internal_static_peldavik_dir_db_NetworkServiceRegistration_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_NetworkServiceRegistration_descriptor,
                new String[]{"Uuid", "LastRegisteredTimestampMs", "NetworkAddresses", "StatusServer", "ServiceType",
                        "Hostname", "AdditionalServiceAddress", "RdmaEnabled", "StatusServerToken",
                        "ServiceRevision", "X509CertificateFingerprint",});
        // Index 5.
        internal_static_peldavik_dir_db_AuditEvent_descriptor = getDescriptor().getMessageTypes().get(5);
        internal_static_peldavik_dir_db_AuditEvent_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_AuditEvent_descriptor,
                new String[]{"TimestampMs", "Username", "SubjectType", "SubjectId", "Action", "Comment",});
        // A message with one field still needs a one-element names array, because the table pairs
        // names with fields by position.
        internal_static_peldavik_dir_db_FilesystemVolumeReplica_descriptor = getDescriptor().getMessageTypes().get(6);
        internal_static_peldavik_dir_db_FilesystemVolumeReplica_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_FilesystemVolumeReplica_descriptor,
                new String[]{"DeviceId",});
        internal_static_peldavik_dir_db_WebsiteConfiguration_descriptor = getDescriptor().getMessageTypes().get(7);
        internal_static_peldavik_dir_db_WebsiteConfiguration_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_WebsiteConfiguration_descriptor,
                new String[]{"Hostname", "IndexPageName",});
        // Index 8, followed directly by index 9. The tables for the two are built independently
        // even though one message may refer to the other.
        internal_static_peldavik_dir_db_CORSConfiguration_descriptor = getDescriptor().getMessageTypes().get(8);
        internal_static_peldavik_dir_db_CORSConfiguration_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_CORSConfiguration_descriptor,
                new String[]{"CorsRule",});
        internal_static_peldavik_dir_db_CORSRule_descriptor = getDescriptor().getMessageTypes().get(9);
        internal_static_peldavik_dir_db_CORSRule_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_CORSRule_descriptor,
                new String[]{"AllowedOrigin", "AllowedMethod", "ExposeHeader", "AllowedHeader", "MaxAgeSeconds",});
        internal_static_peldavik_dir_db_S3Metadata_descriptor = getDescriptor().getMessageTypes().get(10);
        // The library builds method names by prefixing each name as it stands, so the last name is
        // resolved to accessors spelled with the same capitals.
        internal_static_peldavik_dir_db_S3Metadata_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_S3Metadata_descriptor,
                new String[]{"ExclusiveVolumeBucket", "Buckets", "TenantDefault", "OBSOLETEDefaultForUser",});
        // Nested index 0 of the index-10 parent, the only nested message handled under that
        // parent.
        internal_static_peldavik_dir_db_S3Metadata_Bucket_descriptor = internal_static_peldavik_dir_db_S3Metadata_descriptor.getNestedTypes().get(0);
        // Eight names. Name also appears in the index-13 table, which causes no clash because each
        // table resolves against a different message class.
        internal_static_peldavik_dir_db_S3Metadata_Bucket_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_S3Metadata_Bucket_descriptor,
                new String[]{"Name", "OBSOLETEOwner", "CorsConfiguration", "WebsiteConfiguration", "BucketVersioning", "ObjectLockDefaultRetentionDays", "ObjectLockDefaultRetentionYears", "ObjectLockDefaultMode", });
        internal_static_peldavik_dir_db_AsyncReplicationSource_descriptor = getDescriptor().getMessageTypes().get(11);
        internal_static_peldavik_dir_db_AsyncReplicationSource_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_AsyncReplicationSource_descriptor,
                new String[]{"OBSOLETERemoteRegistryTarget", "RemoteClusterUuid", "RemoteVolumeUuid", "ExternalStorageLocationUuid", });
        // Index 12, the parent for the nested lookup right after it, so this assignment has to
        // come first.
        internal_static_peldavik_dir_db_AsyncReplicationState_descriptor = getDescriptor().getMessageTypes().get(12);
        internal_static_peldavik_dir_db_AsyncReplicationState_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_AsyncReplicationState_descriptor,
                new String[]{"LastCopiedSourceLsn", "LastCopiedVolumeIterationFileId", "PreprocessingState",});
        // Nested index 0 of the index-12 parent.
        internal_static_peldavik_dir_db_AsyncReplicationState_LogSequenceNumber_descriptor =
                internal_static_peldavik_dir_db_AsyncReplicationState_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_db_AsyncReplicationState_LogSequenceNumber_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_AsyncReplicationState_LogSequenceNumber_descriptor,
                new String[]{"EpochNo", "SequenceNo",});
        // Index 13. Its 21 names must line up one-to-one with that message's declared fields.
        internal_static_peldavik_dir_db_FilesystemVolume_descriptor = getDescriptor().getMessageTypes().get(13);
        internal_static_peldavik_dir_db_FilesystemVolume_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_FilesystemVolume_descriptor,
                new String[]{"Uuid", "Name", "Replica", "PreferredPrimaryReplica", "Deleted",
                        "ErasureRequestTimestampMs", "S3Metadata", "ReplicaSetVersion", "TenantId",
                        "AsyncReplicationSource", "AsyncReplicationState", "LastCleanupMs",
                        "LastEnforcePlacementTaskMs", "LastFinishedScrubMs", "LastSuccessfulScrubMs",
                        "LastTieringTaskMs", "LastRetentionCleanupMs", "HasSnapshots", "CreationTimestampMs",
                        "CreatedByRpcRequestId", "LastPeriodicRecodeMs",});
        // Index 14, one of two top-level messages whose tables both use the single name
        // VolumeConfiguration.
        internal_static_peldavik_dir_db_VolumeConfigurationRecord_descriptor = getDescriptor().getMessageTypes().get(14);
        internal_static_peldavik_dir_db_VolumeConfigurationRecord_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_VolumeConfigurationRecord_descriptor,
                new String[]{"VolumeConfiguration",});
        internal_static_peldavik_dir_db_UuidRecord_descriptor = getDescriptor().getMessageTypes().get(15);
        internal_static_peldavik_dir_db_UuidRecord_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_UuidRecord_descriptor,
                new String[]{"Volume",});
        // Index 16, a single-field message.
        internal_static_peldavik_dir_db_DeviceIdCounter_descriptor = getDescriptor().getMessageTypes().get(16);
        internal_static_peldavik_dir_db_DeviceIdCounter_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_DeviceIdCounter_descriptor,
                new String[]{"NextDeviceId",});
        // Index 17. It reuses the name VolumeConfiguration from index 14, but because the
        // descriptor here is different, the two tables stay separate.
        internal_static_peldavik_dir_db_ConfigurationRecord_descriptor = getDescriptor().getMessageTypes().get(17);
        internal_static_peldavik_dir_db_ConfigurationRecord_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_ConfigurationRecord_descriptor,
                new String[]{"VolumeConfiguration",});
        internal_static_peldavik_dir_db_SharedSecrets_descriptor = getDescriptor().getMessageTypes().get(18);
        // The single name SharedSecret matches the first name of the nested message's table. Each
        // table keeps its resolution to its own message.
        internal_static_peldavik_dir_db_SharedSecrets_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_SharedSecrets_descriptor,
                new String[]{"SharedSecret",});
        // Nested index 0 of the index-18 parent.
        internal_static_peldavik_dir_db_SharedSecrets_SharedSecret_descriptor =
                internal_static_peldavik_dir_db_SharedSecrets_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_db_SharedSecrets_SharedSecret_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_SharedSecrets_SharedSecret_descriptor,
                new String[]{"SharedSecret", "CreatedGlobalTimestampMs", "HashFunction",});
        // Index 19.
        internal_static_peldavik_dir_db_VersionInformation_descriptor = getDescriptor().getMessageTypes().get(19);
        internal_static_peldavik_dir_db_VersionInformation_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_VersionInformation_descriptor,
                new String[]{"DatabaseVersion",});
        // Index 20, the last top-level lookup. A get(21) would throw IndexOutOfBoundsException,
        // since the list holds 21 entries.
        internal_static_peldavik_dir_db_StoredLabel_descriptor = getDescriptor().getMessageTypes().get(20);
        internal_static_peldavik_dir_db_StoredLabel_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_peldavik_dir_db_StoredLabel_descriptor,
                new String[]{"Namespace", "EntityType", "EntityId", "Name", "Value",});
        // The return value is discarded, and the call runs only for its class-initialization
        // effect on VOLUMECONFIGURATION. The build at the top of this block has already caused
        // that initialization, so here it just returns the descriptor that already exists.
        VOLUMECONFIGURATION.getDescriptor();
    }
}
