/*
 * Holds the protobuf file descriptor for metadata/MRCDATAMODEL.proto, plus a message descriptor
 * and a reflection field-accessor table for each message type it defines, all as static state. The
 * static initializer does all the work in a fixed order. It parses the embedded serialized
 * descriptor, links it against the descriptors of GlobalTypes, FILEDATAMODEL and
 * GLOBALCONFIGURATION, then picks out each message type by position and pairs it with an array of
 * camel-case field names. The pairs are package-private, so only code in com.peldavik.proto can
 * reach them; from outside, getDescriptor is the only way to the parsed schema. No extensions are
 * registered, so both registerAllExtensions overloads leave the registry as it was.
 */
package com.peldavik.proto;

/**
 * <code>metadata/MRCDATAMODEL.proto</code>
 */
public final class MRCDATAMODEL {
    /**
     * Private and empty so the class is never instantiated; all of its state lives in static
     * fields that are filled once, when the class initializes.
     */
    private MRCDATAMODEL() {
    }

    /**
     * The body is empty because this schema declares no extensions, so the registry comes back
     * unchanged and is never dereferenced, even when null.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Accepts the full registry type so callers that hold an ExtensionRegistry need no cast of
     * their own; ExtensionRegistry extends ExtensionRegistryLite, so the upcast below always
     * succeeds.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        // The explicit cast selects the Lite overload; without it the call would resolve to this
        // same method and recurse until the stack overflows.
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Calling a static method first triggers class initialization, so a caller outside this class
     * gets the descriptor the static initializer assigned; if that initializer threw, this call
     * fails with an initialization error instead.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        // Every call returns the same object, which is why the static initializer can call this
        // repeatedly while it looks up message types.
        return descriptor;
    }

    /**
     * Written exactly once, by the static initializer, and read only through getDescriptor; it is
     * private so no other code can replace the schema.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    /**
     * Descriptor for FileMetadata, the entry at position 0 of the file's top-level message list;
     * it is package-private so code in the same package can reach it without a public accessor.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor;
    /**
     * Reflection table for FileMetadata: it pairs each field, by position, with the camel-case
     * name from which accessor method names are built.
     */
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileMetadata_fieldAccessorTable;
    /**
     * SegmentCreationParameters is nested in FileMetadata, so it is found through FileMetadata's
     * nested types rather than the top-level list, and the FileMetadata descriptor must be
     * assigned first.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_fieldAccessorTable;
    /**
     * Each top-level message gets the same pair of statics, a descriptor and an accessor table;
     * StorageLayout is at top-level position 1.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_StorageLayout_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_StorageLayout_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_ReplicaSet_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_ReplicaSet_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_Segment_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_Segment_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileLayout_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileLayout_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_fieldAccessorTable;
    /**
     * The nested PeldavikLocation under RemoteFileStub is a different descriptor from the one
     * under ExternalStorageLocation. The two share a simple name, so each variable name carries
     * its parent's prefix to keep them apart.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_fieldAccessorTable;
    /**
     * MaterializerCommand is the second type nested in RemoteFileStub, after PeldavikLocation.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_fieldAccessorTable;
    /**
     * The PeldavikLocation nested in ExternalStorageLocation has its own field list and table,
     * unrelated to RemoteFileStub's type of the same simple name.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_VolumeConnection_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_VolumeConnection_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_LogSequenceNumber_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_LogSequenceNumber_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileStubResolverState_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileStubResolverState_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_PosixAttributes_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_PosixAttributes_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_SystemAttributes_fieldAccessorTable;
    /**
     * AllocatedSizeRecord is nested in SystemAttributes and is reached through that parent, not
     * through the top-level list.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_Usage_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_Usage_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_SnapshotState_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_SnapshotState_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileRetentionLock_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileRetentionLock_fieldAccessorTable;
    /**
     * FileErrorDetails is the last top-level message bound here, at position 19; adding a message
     * type to the schema needs a new pair of statics and matching assignments in the static
     * initializer.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileErrorDetails_fieldAccessorTable;

    static {
        // The schema is held as a serialized descriptor in string form, one char per byte value,
        // with octal escapes for the non-printable bytes. The pieces are joined by constant
        // concatenation into a single array element. The library accepts several elements because
        // a single Java string constant is capped at 65535 encoded bytes; here one element is
        // enough. Editing a character by hand breaks the length-prefixed encoding, and parsing
        // fails.
        String[] descriptorData = {
                "\n\033metadata/MRCDATAMODEL.proto\022\024xtreemsto" +
                "rage.mrc.db\032\032metadata/GlobalTypes.proto\032" +
                "\034metadata/FILEDATAMODEL.proto\032\"registry/" +
                "GLOBALCONFIGURATION.proto\"\333\010\n\014FileMetada" +
                "ta\022:\n\013posix_attrs\030\001 \001(\0132%.xtreemstorage." +
                "mrc.db.PosixAttributes\022<\n\014system_attrs\030\002" +
                " \001(\0132&.xtreemstorage.mrc.db.SystemAttrib" +
                "utes\022%\n\006xattrs\030\003 \003(\0132\025.peldavik.pbrpc.XA" +
                "ttr\022;\n\016storage_layout\030\004 \001(\0132#.xtreemstor" +
                "age.mrc.db.StorageLayout\022.\n\003acl\030\007 \001(\0132!." +
                "peldavik.pbrpc.AccessControlList\022D\n\023file" +
                "_retention_lock\030\010 \001(\0132\'.xtreemstorage.mr" +
                "c.db.FileRetentionLock\022^\n\025segment_creati" +
                "on_type\030\024 \001(\01626.xtreemstorage.mrc.db.Fil" +
                "eMetadata.SegmentCreationType:\007UNKNOWN\022a" +
                "\n\033segment_creation_parameters\030\t \001(\0132<.xt" +
                "reemstorage.mrc.db.FileMetadata.SegmentC" +
                "reationParameters\022A\n\022encryption_context\030" +
                "\n \001(\0132%.peldavik.pbrpc.FileEncryptionCon" +
                "text\022#\n\033created_at_snapshot_version\030\r \001(" +
                "\003\022#\n\033deleted_at_snapshot_version\030\013 \001(\003\022\033" +
                "\n\023copy_file_tombstone\030\014 \001(\010\022 \n\030previous_" +
                "version_file_id\030\016 \001(\003\022\021\n\tdiscarded\030\017 \001(\010" +
                "\022\037\n\027is_head_of_version_list\030\020 \001(\010\022.\n&las" +
                "t_metadata_update_by_rpc_request_id\030\021 \001(" +
                "\003\022\032\n\022OBSOLETE_file_name\030\005 \001(\014\022\037\n\027OBSOLET" +
                "E_parent_file_id\030\006 \001(\003\032\212\001\n\031SegmentCreati" +
                "onParameters\022%\n\035subsequent_segment_size_" +
                "bytes\030\001 \001(\003\022F\n\031subsequent_segment_layout" +
                "\030\002 \001(\0132#.xtreemstorage.mrc.db.StorageLay" +
                "out\":\n\023SegmentCreationType\022\013\n\007UNKNOWN\020\000\022" +
                "\013\n\007UNIFORM\020\001\022\t\n\005MIXED\020\002\"\233\001\n\rStorageLayou" +
                "t\0224\n\016on_disk_format\030\001 \001(\0132\034.peldavik.pbr" +
                "pc.OnDiskFormat\0228\n\014distribution\030\002 \001(\0132\"." +
                "peldavik.pbrpc.DistributionSchema\022\032\n\022rep" +
                "lication_factor\030\003 \001(\005\"Q\n\nReplicaSet\022\017\n\007v" +
                "ersion\030\001 \001(\003\022\021\n\tdevice_id\030\002 \003(\003\022\031\n\021requi" +
                "res_catch_up\030\004 \001(\010J\004\010\003\020\004\"\316\002\n\007Segment\022\024\n\014" +
                "start_offset\030\001 \001(\003\022\016\n\006length\030\002 \001(\003\0220\n\006st" +
                "ripe\030\003 \003(\0132 .xtreemstorage.mrc.db.Replic" +
                "aSet\022;\n\016storage_layout\030\004 \001(\0132#.xtreemsto" +
                "rage.mrc.db.StorageLayout\022D\n\026segment_enc" +
                "ryption_key\030\005 \001(\0132$.peldavik.pbrpc.Segme" +
                "ntEncryptionKey\022M\n\037effective_failure_dom" +
                "ain_spread\030\006 \001(\0162$.peldavik.pbrpc.db.Fai" +
                "lureDomainType\022\031\n\021requires_catch_up\030\007 \001(" +
                "\010\"M\n\nFileLayout\022.\n\007segment\030\001 \003(\0132\035.xtree" +
                "mstorage.mrc.db.Segment\022\017\n\007version\030\002 \001(\003" +
                "\"\210\004\n\016RemoteFileStub\022P\n\021peldavik_location" +
                "\030\001 \001(\01325.xtreemstorage.mrc.db.RemoteFile" +
                "Stub.PeldavikLocation\022V\n\024materializer_co" +
                "mmand\030\004 \001(\01328.xtreemstorage.mrc.db.Remot" +
                "eFileStub.MaterializerCommand\022\033\n\023estimat" +
                "ed_file_size\030\005 \001(\003\022\017\n\007version\030\006 \001(\003\022\"\n\032s" +
                "tub_creation_timestamp_ms\030\007 \001(\003\032M\n\020Pelda" +
                "vikLocation\022\017\n\007file_id\030\003 \001(\003\022\034\n\024external" +
                "_location_id\030\004 \001(\005J\004\010\001\020\002J\004\010\002\020\003\032\252\001\n\023Mater" +
                "ializerCommand\022W\n\013fetch_order\030\001 \001(\0162B.xt" +
                "reemstorage.mrc.db.RemoteFileStub.Materi" +
                "alizerCommand.FetchMode\":\n\tFetchMode\022\016\n\n" +
                "DONT_FETCH\020\001\022\035\n\031FETCH_NOW_AND_REMOVE_STU" +
                "B\020\002\"z\n\033AsyncReplicationDestination\022 \n\030de" +
                "stination_cluster_uuid\030\001 \001(\t\022\037\n\027destinat" +
                "ion_volume_uuid\030\002 \001(\t\022\030\n\020last_seen_milli" +
                "s\030\003 \001(\003\"\227\002\n\027ExternalStorageLocation\022H\n\010p" +
                "rotocol\030\001 \001(\01626.xtreemstorage.mrc.db.Ext" +
                "ernalStorageLocation.Protocol\022Y\n\021peldavi" +
                "k_location\030\002 \001(\0132>.xtreemstorage.mrc.db." +
                "ExternalStorageLocation.PeldavikLocation" +
                "\032=\n\020PeldavikLocation\022\024\n\014cluster_uuid\030\001 \001" +
                "(\t\022\023\n\013volume_uuid\030\002 \001(\t\"\030\n\010Protocol\022\014\n\010P" +
                "ELDAVIK\020\001\"\220\003\n\020VolumeConnection\022\022\n\nidenti" +
                "fier\030\001 \001(\005\022D\n\017connection_type\030\002 \001(\0162+.xt" +
                "reemstorage.mrc.db.VolumeConnection.Type" +
                "\022\017\n\007deleted\030\003 \001(\010\022P\n\031external_storage_lo" +
                "cation\030\004 \001(\0132-.xtreemstorage.mrc.db.Exte" +
                "rnalStorageLocation\022X\n\035async_replication" +
                "_destination\030\005 \001(\01321.xtreemstorage.mrc.d" +
                "b.AsyncReplicationDestination\"e\n\004Type\022\034\n" +
                "\030ASYNC_REPLICATION_SOURCE\020\001\022!\n\035ASYNC_REP" +
                "LICATION_DESTINATION\020\002\022\034\n\030EXTERNAL_STORA" +
                "GE_BACKEND\020\003\":\n\021LogSequenceNumber\022\020\n\010epo" +
                "ch_no\030\001 \001(\005\022\023\n\013sequence_no\030\002 \001(\003\"_\n\025File" +
                "StubResolverState\022F\n\025last_processed_upda" +
                "te\030\001 \001(\0132\'.xtreemstorage.mrc.db.LogSeque" +
                "nceNumber\"\302\003\n\023DynamicFileMetadata\0225\n\013fil" +
                "e_layout\030\001 \001(\0132 .xtreemstorage.mrc.db.Fi" +
                "leLayout\022\036\n\026last_scrub_timestamp_s\030\002 \001(\003" +
                "\022+\n\037OBSOLETE_repaired_from_minority\030\004 \001(" +
                "\010B\002\030\001\022*\n\"repaired_from_minority_timestam" +
                "p_s\030\n \001(\003\022\036\n\026restored_ec_file_30pre\030\005 \001(" +
                "\010\022\030\n\020restored_ec_file\030\006 \001(\010\022U\n\020local_fil" +
                "e_state\030\007 \001(\01623.xtreemstorage.mrc.db.Dyn" +
                "amicFileMetadata.FileState:\006ONLINE\022>\n\020re" +
                "mote_file_stub\030\010 \003(\0132$.xtreemstorage.mrc" +
                ".db.RemoteFileStub\"$\n\tFileState\022\n\n\006ONLIN" +
                "E\020\001\022\013\n\007OFFLINE\020\002J\004\010\003\020\004\"\373\001\n\017PosixAttribut" +
                "es\022\n\n\002id\030\001 \001(\003\022\r\n\005owner\030\002 \001(\t\022\r\n\005group\030\003" +
                " \001(\t\022\014\n\004mode\030\004 \001(\005\022\r\n\005atime\030\005 \001(\003\022\r\n\005cti" +
                "me\030\006 \001(\003\022\r\n\005mtime\030\007 \001(\003\022\016\n\006crtime\030\013 \001(\003\022" +
                "\014\n\004size\030\010 \001(\003\022\016\n\006nlinks\030\t \001(\005\022\026\n\016symlink" +
                "_target\030\n \001(\014\022\027\n\017allocated_bytes\030\014 \001(\003\022\026" +
                "\n\016physical_bytes\030\r \001(\003\022\014\n\004rdev\030\016 \001(\003\"\345\002\n" +
                "\020SystemAttributes\022\026\n\016truncate_epoch\030\001 \001(" +
                "\003\022\035\n\025issued_truncate_epoch\030\002 \001(\003\022\021\n\timmu" +
                "table\030\003 \001(\010\022\032\n\022windows_attributes\030\004 \001(\003\022" +
                "Y\n\025allocated_size_record\030\005 \003(\0132:.xtreems" +
                "torage.mrc.db.SystemAttributes.Allocated" +
                "SizeRecord\032\217\001\n\023AllocatedSizeRecord\0227\n\014de" +
                "vice_class\030\001 \001(\0162!.xtreemstorage.mrc.db." +
                "DeviceClass\022\037\n\027allocated_size_in_bytes\030\002" +
                " \001(\003\022\036\n\026physical_size_in_bytes\030\003 \001(\003\"\267\001\n" +
                "\027DirectoryTreeIndexEntry\0224\n\010metadata\030\001 \001" +
                "(\0132\".xtreemstorage.mrc.db.FileMetadata\022\017" +
                "\n\007file_id\030\002 \001(\003\022\017\n\007deleted\030\003 \001(\010\022!\n\031crea" +
                "ted_by_rpc_request_id\030\004 \001(\003\022!\n\031deleted_b" +
                "y_rpc_request_id\030\005 \001(\003\"\326\001\n\020FileIdIndexEn" +
                "try\022\021\n\tparent_id\030\001 \003(\003\022\021\n\tfile_name\030\002 \003(" +
                "\014\022\034\n\020OBSOLETE_version\030\004 \001(\003B\002\030\001\022#\n\033creat" +
                "ed_at_snapshot_version\030\005 \001(\003\022#\n\033deleted_" +
                "at_snapshot_version\030\006 \001(\003\0224\n\010metadata\030\003 " +
                "\001(\0132\".xtreemstorage.mrc.db.FileMetadata\"" +
                "\252\002\n\005Usage\022\022\n\nfile_count\030\001 \001(\003\022\023\n\013error_c" +
                "ount\030\013 \001(\003\022\033\n\023logical_usage_bytes\030\003 \001(\003\022" +
                " \n\030hdd_physical_usage_bytes\030\002 \001(\003\022!\n\031hdd" +
                "_allocated_usage_bytes\030\006 \001(\003\022 \n\030ssd_phys" +
                "ical_usage_bytes\030\004 \001(\003\022!\n\031ssd_allocated_" +
                "usage_bytes\030\007 \001(\003\022!\n\031nvme_physical_usage" +
                "_bytes\030\010 \001(\003\022\"\n\032nvme_allocated_usage_byt" +
                "es\030\n \001(\003J\004\010\005\020\006J\004\010\t\020\n\"(\n\rSnapshotState\022\027\n" +
                "\017current_version\030\001 \001(\003\"K\n\021FileRetentionL" +
                "ock\022\027\n\017retention_flags\030\001 \001(\003\022\035\n\025retentio" +
                "n_timestamp_s\030\002 \001(\003\"\260\001\n\020FileErrorDetails" +
                "\022D\n\nerror_code\030\001 \001(\01620.xtreemstorage.mrc" +
                ".db.FileErrorDetails.ErrorCode\022\017\n\007detail" +
                "s\030\002 \001(\t\022\023\n\013timestamp_s\030\003 \001(\003\"0\n\tErrorCod" +
                "e\022\010\n\004LOST\020\000\022\031\n\025MAJORITY_INACCESSIBLE\020\001*)" +
                "\n\013DeviceClass\022\007\n\003HDD\020\000\022\007\n\003SSD\020\001\022\010\n\004NVME\020" +
                "\002B\024\n\022com.peldavik.proto"
        };
        // internalBuildGeneratedFileFrom joins the array elements, turns each char back into a
        // byte, parses the descriptor and links it with the three dependency descriptors, so
        // fields whose types are declared in those files resolve to real descriptors. Calling each
        // dependency's getDescriptor here also forces that class to initialize before this one
        // goes on. A parse or link failure throws out of the initializer and leaves this class
        // unusable.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                com.peldavik.proto.GlobalTypes.getDescriptor(),
                                com.peldavik.proto.FILEDATAMODEL.getDescriptor(),
                                com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor(),
                        });
        // Top-level messages are looked up by their index in declaration order. getDescriptor()
        // returns the value just assigned above, so calling it here is fine. If the schema's
        // messages were reordered, these indexes would bind the wrong types without an error here;
        // the mismatch would only show when a table is bound to message classes.
        internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Names line up with the descriptor by position: name i belongs to field i in declaration
        // order, and names for any oneofs would follow the fields. The constructor only stores
        // them. Method lookup happens when ensureFieldAccessorsInitialized is called with the
        // message and builder classes, which prefixes each name with get, set, has and so on. For
        // example, "PosixAttrs" leads to getPosixAttrs, and "OBSOLETEFileName" keeps its capitals,
        // giving getOBSOLETEFileName.
        internal_static_xtreemstorage_mrc_db_FileMetadata_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor,
                new String[]{"PosixAttrs", "SystemAttrs", "Xattrs", "StorageLayout", "Acl", "FileRetentionLock", "SegmentCreationType", "SegmentCreationParameters", "EncryptionContext", "CreatedAtSnapshotVersion", "DeletedAtSnapshotVersion", "CopyFileTombstone", "PreviousVersionFileId", "Discarded", "IsHeadOfVersionList", "LastMetadataUpdateByRpcRequestId", "OBSOLETEFileName", "OBSOLETEParentFileId",});
        // Nested descriptors are indexed by their order of declaration inside the parent, so
        // SegmentCreationParameters is entry 0 of FileMetadata's nested types.
        internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor =
                internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor.getNestedTypes().get(0);
        // SubsequentSegmentSizeBytes comes first, so it binds to the nested type's first field;
        // swapping the two names would pair each accessor with the other field's descriptor.
        internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor,
                new String[]{"SubsequentSegmentSizeBytes", "SubsequentSegmentLayout",});
        // StorageLayout is at index 1, right after FileMetadata, because types nested in
        // FileMetadata are not counted in the top-level list.
        internal_static_xtreemstorage_mrc_db_StorageLayout_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Three names map to StorageLayout's fields 0 through 2; field 2, for example, gets
        // ReplicationFactor and so getReplicationFactor.
        internal_static_xtreemstorage_mrc_db_StorageLayout_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_StorageLayout_descriptor,
                new String[]{"OnDiskFormat", "Distribution", "ReplicationFactor",});
        // ReplicaSet is the top-level message at index 2.
        internal_static_xtreemstorage_mrc_db_ReplicaSet_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // The table records no field kinds or types; those come from the descriptor when the table
        // is bound, and they decide whether a name gets single-value or list-style accessors.
        internal_static_xtreemstorage_mrc_db_ReplicaSet_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ReplicaSet_descriptor,
                new String[]{"Version", "DeviceId", "RequiresCatchUp",});
        // Segment is the top-level message at index 3.
        internal_static_xtreemstorage_mrc_db_Segment_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Seven names for Segment, so its field list must have seven entries in this order for the
        // bindings to match.
        internal_static_xtreemstorage_mrc_db_Segment_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_Segment_descriptor,
                new String[]{"StartOffset", "Length", "Stripe", "StorageLayout", "SegmentEncryptionKey", "EffectiveFailureDomainSpread", "RequiresCatchUp",});
        // FileLayout is the top-level message at index 4.
        internal_static_xtreemstorage_mrc_db_FileLayout_descriptor =
                getDescriptor().getMessageTypes().get(4);
        // "Segment" here is a field name inside FileLayout and is separate from the Segment
        // message descriptor above; the table cares only about the name.
        internal_static_xtreemstorage_mrc_db_FileLayout_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileLayout_descriptor,
                new String[]{"Segment", "Version",});
        // RemoteFileStub is at index 5; its two nested types are picked out right after its own
        // table.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor =
                getDescriptor().getMessageTypes().get(5);
        // Five names, PeldavikLocation first, so RemoteFileStub's first declared field must be the
        // one that accessor reads.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor,
                new String[]{"PeldavikLocation", "MaterializerCommand", "EstimatedFileSize", "Version", "StubCreationTimestampMs",});
        // Nested entry 0 of RemoteFileStub; the parent descriptor must already be set, which the
        // assignment order here guarantees.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor =
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor.getNestedTypes().get(0);
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor,
                new String[]{"FileId", "ExternalLocationId",});
        // Nested entry 1 of RemoteFileStub; swapping the indexes with the line above would give
        // each nested type the other's descriptor.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_descriptor =
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor.getNestedTypes().get(1);
        // A one-name table: MaterializerCommand's single field is reached through FetchOrder
        // accessors.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_descriptor,
                new String[]{"FetchOrder",});
        // AsyncReplicationDestination is the top-level message at index 6.
        internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_descriptor =
                getDescriptor().getMessageTypes().get(6);
        // Three names in declaration order; LastSeenMillis binds to the third field.
        internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_descriptor,
                new String[]{"DestinationClusterUuid", "DestinationVolumeUuid", "LastSeenMillis",});
        // ExternalStorageLocation is the top-level message at index 7.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor =
                getDescriptor().getMessageTypes().get(7);
        // Protocol and PeldavikLocation bind to fields 0 and 1 of ExternalStorageLocation.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor,
                new String[]{"Protocol", "PeldavikLocation",});
        // Nested entry 0 of ExternalStorageLocation, found through that parent, not through
        // RemoteFileStub.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor =
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor.getNestedTypes().get(0);
        // ClusterUuid and VolumeUuid bind to this nested type's fields 0 and 1.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor,
                new String[]{"ClusterUuid", "VolumeUuid",});
        // VolumeConnection is the top-level message at index 8.
        internal_static_xtreemstorage_mrc_db_VolumeConnection_descriptor =
                getDescriptor().getMessageTypes().get(8);
        // Five names; ExternalStorageLocation and AsyncReplicationDestination appear here as field
        // names of VolumeConnection, separate from the top-level descriptors with those names.
        internal_static_xtreemstorage_mrc_db_VolumeConnection_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_VolumeConnection_descriptor,
                new String[]{"Identifier", "ConnectionType", "Deleted", "ExternalStorageLocation", "AsyncReplicationDestination",});
        // LogSequenceNumber is the top-level message at index 9.
        internal_static_xtreemstorage_mrc_db_LogSequenceNumber_descriptor =
                getDescriptor().getMessageTypes().get(9);
        // EpochNo comes before SequenceNo, matching field positions 0 and 1.
        internal_static_xtreemstorage_mrc_db_LogSequenceNumber_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_LogSequenceNumber_descriptor,
                new String[]{"EpochNo", "SequenceNo",});
        // FileStubResolverState is the top-level message at index 10.
        internal_static_xtreemstorage_mrc_db_FileStubResolverState_descriptor =
                getDescriptor().getMessageTypes().get(10);
        // A single name, so this table binds exactly one field.
        internal_static_xtreemstorage_mrc_db_FileStubResolverState_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileStubResolverState_descriptor,
                new String[]{"LastProcessedUpdate",});
        // DynamicFileMetadata is the top-level message at index 11.
        internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_descriptor =
                getDescriptor().getMessageTypes().get(11);
        // Eight names in declaration order. Digits stay where they are in a name, so
        // "RestoredEcFile30Pre" leads to getRestoredEcFile30Pre. "OBSOLETERepairedFromMinority"
        // still needs its slot even if the field is no longer used, or every later name would
        // shift one place.
        internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_descriptor,
                new String[]{"FileLayout", "LastScrubTimestampS", "OBSOLETERepairedFromMinority", "RepairedFromMinorityTimestampS", "RestoredEcFile30Pre", "RestoredEcFile", "LocalFileState", "RemoteFileStub",});
        // PosixAttributes is the top-level message at index 12.
        internal_static_xtreemstorage_mrc_db_PosixAttributes_descriptor =
                getDescriptor().getMessageTypes().get(12);
        // Fourteen names. Order follows declaration, not alphabet, so Crtime comes after Mtime,
        // and a new field must be added at the position where it is declared.
        internal_static_xtreemstorage_mrc_db_PosixAttributes_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_PosixAttributes_descriptor,
                new String[]{"Id", "Owner", "Group", "Mode", "Atime", "Ctime", "Mtime", "Crtime", "Size", "Nlinks", "SymlinkTarget", "AllocatedBytes", "PhysicalBytes", "Rdev",});
        // SystemAttributes is the top-level message at index 13.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor =
                getDescriptor().getMessageTypes().get(13);
        // Five names, with AllocatedSizeRecord last; it is the field name inside SystemAttributes.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor,
                new String[]{"TruncateEpoch", "IssuedTruncateEpoch", "Immutable", "WindowsAttributes", "AllocatedSizeRecord",});
        // Nested entry 0 of SystemAttributes; it depends on the parent descriptor assigned just
        // above.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_descriptor =
                internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor.getNestedTypes().get(0);
        // DeviceClass, AllocatedSizeInBytes and PhysicalSizeInBytes bind to this nested type's
        // fields 0 to 2.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_descriptor,
                new String[]{"DeviceClass", "AllocatedSizeInBytes", "PhysicalSizeInBytes",});
        // DirectoryTreeIndexEntry is the top-level message at index 14.
        internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor =
                getDescriptor().getMessageTypes().get(14);
        // Five names, Metadata first, matching the entry's field declaration order.
        internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor,
                new String[]{"Metadata", "FileId", "Deleted", "CreatedByRpcRequestId", "DeletedByRpcRequestId",});
        // FileIdIndexEntry is the top-level message at index 15.
        internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor =
                getDescriptor().getMessageTypes().get(15);
        // Six names; "OBSOLETEVersion" keeps its slot so the following names stay aligned with
        // their fields.
        internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor,
                new String[]{"ParentId", "FileName", "OBSOLETEVersion", "CreatedAtSnapshotVersion", "DeletedAtSnapshotVersion", "Metadata",});
        // Usage is the top-level message at index 16.
        internal_static_xtreemstorage_mrc_db_Usage_descriptor =
                getDescriptor().getMessageTypes().get(16);
        // Nine names in declaration order; ErrorCount is second here, so its position follows
        // declaration order.
        internal_static_xtreemstorage_mrc_db_Usage_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_Usage_descriptor,
                new String[]{"FileCount", "ErrorCount", "LogicalUsageBytes", "HddPhysicalUsageBytes", "HddAllocatedUsageBytes", "SsdPhysicalUsageBytes", "SsdAllocatedUsageBytes", "NvmePhysicalUsageBytes", "NvmeAllocatedUsageBytes",});
        // SnapshotState is the top-level message at index 17.
        internal_static_xtreemstorage_mrc_db_SnapshotState_descriptor =
                getDescriptor().getMessageTypes().get(17);
        // CurrentVersion is SnapshotState's only bound field.
        internal_static_xtreemstorage_mrc_db_SnapshotState_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SnapshotState_descriptor,
                new String[]{"CurrentVersion",});
        // FileRetentionLock is the top-level message at index 18.
        internal_static_xtreemstorage_mrc_db_FileRetentionLock_descriptor =
                getDescriptor().getMessageTypes().get(18);
        // RetentionFlags and RetentionTimestampS bind to fields 0 and 1.
        internal_static_xtreemstorage_mrc_db_FileRetentionLock_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileRetentionLock_descriptor,
                new String[]{"RetentionFlags", "RetentionTimestampS",});
        // FileErrorDetails is at index 19, the last of the twenty top-level messages bound in this
        // initializer.
        internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor =
                getDescriptor().getMessageTypes().get(19);
        // ErrorCode, Details and TimestampS bind to FileErrorDetails' fields 0 through 2.
        internal_static_xtreemstorage_mrc_db_FileErrorDetails_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor,
                new String[]{"ErrorCode", "Details", "TimestampS",});
        // Touches each dependency again before the initializer ends, so their class initialization
        // is complete by the time this class is usable; each call returns that dependency's cached
        // descriptor.
        com.peldavik.proto.GlobalTypes.getDescriptor();
        com.peldavik.proto.FILEDATAMODEL.getDescriptor();
        com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
