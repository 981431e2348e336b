package com.peldavik.proto;

/**
 * <code>metadata/MRCDATAMODEL.proto</code>
 */
public final class MRCDATAMODEL {
    /**
     * Holds only static descriptor state, so the constructor is private and the class is never
     * instantiated.
     */
    private MRCDATAMODEL() {
    }

    /**
     * The body is empty, so this registers nothing; calling it with any registry, even null, has
     * no effect. It stays so callers can register every file's extensions the same way.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Overload for the full registry. It routes to the lite overload so both entry points always
     * do the same thing.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        // The cast matters. ExtensionRegistry extends ExtensionRegistryLite, so without it Java
        // picks this more specific overload again, which recurses until the stack overflows.
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Returns the descriptor built in the static block. Java runs that block before the first
     * call, so a normal return is never null. If the block throws, class initialization fails and
     * every later access raises NoClassDefFoundError instead.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Written once, by the static initializer. Java serializes class initialization, so every
     * thread that reaches getDescriptor() sees the finished value.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    /**
     * Each message type gets one descriptor and one accessor table, paired by name. They are
     * package-private so message classes in this package can reach them. All of them are null
     * until the static block below has run.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileMetadata_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_fieldAccessorTable;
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
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_fieldAccessorTable;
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
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_xtreemstorage_mrc_db_FileErrorDetails_fieldAccessorTable;

    static {
        // Serialized descriptor data, kept in string literals so it can live in the class file.
        // Adjacent literals joined with + are constant expressions and are folded at compile time.
        // The array form exists because one class-file string constant is capped at 65535 bytes of
        // modified UTF-8, and the builder joins the elements in order. Any hand edit changes the
        // bytes and either alters the schema or makes the build below fail.
        String[] descriptorData = {
                "\n\033metadata/MRCDATAMODEL.proto\022\024xtreemstor" +
                        "age.mrc.db\032\032metadata/GlobalTypes.proto\032\034m" +
                        "etadata/FILEDATAMODEL.proto\032\"registry/GL" +
                        "OBALCONFIGURATION.proto\"\330\010\n\014FileMetadata" +
                        "\022:\n\013posix_attrs\030\001 \001(\0132%.xtreemstorage.mrc" +
                        ".db.PosixAttributes\022<\n\014system_attrs\030\002 \001(" +
                        "\0132&.xtreemstorage.mrc.db.SystemAttribute" +
                        "s\022$\n\006xattrs\030\003 \003(\0132\024.peldavik.pbrpc.XAttr\022" +
                        ";\n\016storage_layout\030\004 \001(\0132#.xtreemstorage.m" +
                        "rc.db.StorageLayout\022-\n\003acl\030\007 \001(\0132 .quoby" +
                        "te.pbrpc.AccessControlList\022D\n\023file_reten" +
                        "tion_lock\030\010 \001(\0132\'.xtreemstorage.mrc.db.F" +
                        "ileRetentionLock\022^\n\025segment_creation_typ" +
                        "e\030\024 \001(\01626.xtreemstorage.mrc.db.FileMetada" +
                        "ta.SegmentCreationType:\007UNKNOWN\022a\n\033segme" +
                        "nt_creation_parameters\030\t \001(\0132<.xtreemsto" +
                        "rage.mrc.db.FileMetadata.SegmentCreationP" +
                        "arameters\022@\n\022encryption_context\030\n \001(\0132$.q" +
                        "uobyte.pbrpc.FileEncryptionContext\022#\n\033cr" +
                        "eated_at_snapshot_version\030\r \001(\003\022#\n\033delet" +
                        "ed_at_snapshot_version\030\013 \001(\003\022\033\n\023copy_fil" +
                        "e_tombstone\030\014 \001(\010\022 \n\030previous_version_fi" +
                        "le_id\030\016 \001(\003\022\021\n\tdiscarded\030\017 \001(\010\022\037\n\027is_head" +
                        "_of_version_list\030\020 \001(\010\022.\n&last_metadata_" +
                        "update_by_rpc_request_id\030\021 \001(\003\022\032\n\022OBSOLE" +
                        "TE_file_name\030\005 \001(\014\022\037\n\027OBSOLETE_parent_fi" +
                        "le_id\030\006 \001(\003\032\212\001\n\031SegmentCreationParameter" +
                        "s\022%\n\035subsequent_segment_size_bytes\030\001 \001(\003\022" +
                        "F\n\031subsequent_segment_layout\030\002 \001(\0132#.xtre" +
                        "emstorage.mrc.db.StorageLayout\":\n\023Segmen" +
                        "tCreationType\022\013\n\007UNKNOWN\020\000\022\013\n\007UNIFORM\020\001\022" +
                        "\t\n\005MIXED\020\002\"\231\001\n\rStorageLayout\0223\n\016on_disk_" +
                        "format\030\001 \001(\0132\033.peldavik.pbrpc.OnDiskFormat" +
                        "\0227\n\014distribution\030\002 \001(\0132!.peldavik.pbrpc.D" +
                        "istributionSchema\022\032\n\022replication_factor\030" +
                        "\003 \001(\005\"Q\n\nReplicaSet\022\017\n\007version\030\001 \001(\003\022\021\n\t" +
                        "device_id\030\002 \003(\003\022\031\n\021requires_catch_up\030\004 \001" +
                        "(\010J\004\010\003\020\004\"\314\002\n\007Segment\022\024\n\014start_offset\030\001 \001(" +
                        "\003\022\016\n\006length\030\002 \001(\003\0220\n\006stripe\030\003 \003(\0132 .xtre" +
                        "emstorage.mrc.db.ReplicaSet\022;\n\016storage_l" +
                        "ayout\030\004 \001(\0132#.xtreemstorage.mrc.db.Storag" +
                        "eLayout\022C\n\026segment_encryption_key\030\005 \001(\0132#" +
                        ".peldavik.pbrpc.SegmentEncryptionKey\022L\n\037e" +
                        "ffective_failure_domain_spread\030\006 \001(\0162#.qu" +
                        "obyte.pbrpc.db.FailureDomainType\022\031\n\021requ" +
                        "ires_catch_up\030\007 \001(\010\"M\n\nFileLayout\022.\n\007seg" +
                        "ment\030\001 \003(\0132\035.xtreemstorage.mrc.db.Segment" +
                        "\022\017\n\007version\030\002 \001(\003\"\205\004\n\016RemoteFileStub\022N\n\020" +
                        "peldavik_location\030\001 \001(\01324.xtreemstorage.m" +
                        "rc.db.RemoteFileStub.PeldavikLocation\022V\n\024" +
                        "materializer_command\030\004 \001(\01328.xtreemstora" +
                        "ge.mrc.db.RemoteFileStub.MaterializerComm" +
                        "and\022\033\n\023estimated_file_size\030\005 \001(\003\022\017\n\007vers" +
                        "ion\030\006 \001(\003\022\"\n\032stub_creation_timestamp_ms\030" +
                        "\007 \001(\003\032L\n\017PeldavikLocation\022\017\n\007file_id\030\003 \001(\003" +
                        "\022\034\n\024external_location_id\030\004 \001(\005J\004\010\001\020\002J\004\010\002" +
                        "\020\003\032\252\001\n\023MaterializerCommand\022W\n\013fetch_order" +
                        "\030\001 \001(\0162B.xtreemstorage.mrc.db.RemoteFileS" +
                        "tub.MaterializerCommand.FetchMode\":\n\tFet" +
                        "chMode\022\016\n\nDONT_FETCH\020\001\022\035\n\031FETCH_NOW_AND_" +
                        "REMOVE_STUB\020\002\"z\n\033AsyncReplicationDestina" +
                        "tion\022 \n\030destination_cluster_uuid\030\001 \001(\t\022\037\n" +
                        "\027destination_volume_uuid\030\002 \001(\t\022\030\n\020last_s" +
                        "een_millis\030\003 \001(\003\"\223\002\n\027ExternalStorageLocat" +
                        "ion\022H\n\010protocol\030\001 \001(\01626.xtreemstorage.mrc" +
                        ".db.ExternalStorageLocation.Protocol\022W\n\020q" +
                        "uobyte_location\030\002 \001(\0132=.xtreemstorage.mrc" +
                        ".db.ExternalStorageLocation.PeldavikLocati" +
                        "on\032<\n\017PeldavikLocation\022\024\n\014cluster_uuid\030\001 \001" +
                        "(\t\022\023\n\013volume_uuid\030\002 \001(\t\"\027\n\010Protocol\022\013\n\007Q" +
                        "UOBYTE\020\001\"\220\003\n\020VolumeConnection\022\022\n\nidentifi" +
                        "er\030\001 \001(\005\022D\n\017connection_type\030\002 \001(\0162+.xtree" +
                        "mstorage.mrc.db.VolumeConnection.Type\022\017\n" +
                        "\007deleted\030\003 \001(\010\022P\n\031external_storage_locati" +
                        "on\030\004 \001(\0132-.xtreemstorage.mrc.db.ExternalS" +
                        "torageLocation\022X\n\035async_replication_desti" +
                        "nation\030\005 \001(\01321.xtreemstorage.mrc.db.Async" +
                        "ReplicationDestination\"e\n\004Type\022\034\n\030ASYNC_R" +
                        "EPLICATION_SOURCE\020\001\022!\n\035ASYNC_REPLICATION" +
                        "_DESTINATION\020\002\022\034\n\030EXTERNAL_STORAGE_BACKE" +
                        "ND\020\003\":\n\021LogSequenceNumber\022\020\n\010epoch_no\030\001 \001" +
                        "(\005\022\023\n\013sequence_no\030\002 \001(\003\"_\n\025FileStubResolv" +
                        "erState\022F\n\025last_processed_update\030\001 \001(\0132\'." +
                        "xtreemstorage.mrc.db.LogSequenceNumber\"\302" +
                        "\003\n\023DynamicFileMetadata\0225\n\013file_layout\030\001 \001" +
                        "(\0132 .xtreemstorage.mrc.db.FileLayout\022\036\n\026" +
                        "last_scrub_timestamp_s\030\002 \001(\003\022+\n\037OBSOLETE_" +
                        "repaired_from_minority\030\004 \001(\010B\002\030\001\022*\n\"repai" +
                        "red_from_minority_timestamp_s\030\n \001(\003\022\036\n\026r" +
                        "estored_ec_file_30pre\030\005 \001(\010\022\030\n\020restored_" +
                        "ec_file\030\006 \001(\010\022U\n\020local_file_state\030\007 \001(\01623" +
                        ".xtreemstorage.mrc.db.DynamicFileMetadata" +
                        ".FileState:\006ONLINE\022>\n\020remote_file_stub\030\010 " +
                        "\003(\0132$.xtreemstorage.mrc.db.RemoteFileStub" +
                        "\"$\n\tFileState\022\n\n\006ONLINE\020\001\022\013\n\007OFFLINE\020\002J\004" +
                        "\010\003\020\004\"\373\001\n\017PosixAttributes\022\n\n\002id\030\001 \001(\003\022\r\n" +
                        "\005owner\030\002 \001(\t\022\r\n\005group\030\003 \001(\t\022\014\n\004mode\030\004 \001(\005" +
                        "\022\r\n\005atime\030\005 \001(\003\022\r\n\005ctime\030\006 \001(\003\022\r\n\005mtime\030\007" +
                        " \001(\003\022\016\n\006crtime\030\013 \001(\003\022\014\n\004size\030\010 \001(\003\022\016\n\006nlin" +
                        "ks\030\t \001(\005\022\026\n\016symlink_target\030\n \001(\014\022\027\n\017alloc" +
                        "ated_bytes\030\014 \001(\003\022\026\n\016physical_bytes\030\r \001(\003\022" +
                        "\014\n\004rdev\030\016 \001(\003\"\345\002\n\020SystemAttributes\022\026\n\016tru" +
                        "ncate_epoch\030\001 \001(\003\022\035\n\025issued_truncate_epoc" +
                        "h\030\002 \001(\003\022\021\n\timmutable\030\003 \001(\010\022\032\n\022windows_att" +
                        "ributes\030\004 \001(\003\022Y\n\025allocated_size_record\030\005" +
                        " \003(\0132:.xtreemstorage.mrc.db.SystemAttribu" +
                        "tes.AllocatedSizeRecord\032\217\001\n\023AllocatedSiz" +
                        "eRecord\0227\n\014device_class\030\001 \001(\0162!.xtreemsto" +
                        "rage.mrc.db.DeviceClass\022\37\n\027allocated_siz" +
                        "e_in_bytes\030\002 \001(\003\022\036\n\026physical_size_in_byte" +
                        "s\030\003 \001(\003\"\267\001\n\027DirectoryTreeIndexEntry\0224\n\010met" +
                        "adata\030\001 \001(\0132\".xtreemstorage.mrc.db.FileM" +
                        "etadata\022\017\n\007file_id\030\002 \001(\003\022\017\n\007deleted\030\003 \001(" +
                        "\010\022!\n\031created_by_rpc_request_id\030\004 \001(\003\022!\n\031d" +
                        "eleted_by_rpc_request_id\030\005 \001(\003\"\326\001\n\020FileId" +
                        "IndexEntry\022\021\n\tparent_id\030\001 \003(\003\022\021\n\tfile_na" +
                        "me\030\002 \003(\014\022\034\n\020OBSOLETE_version\030\004 \001(\003B\002\030\001\022#\n" +
                        "\033created_at_snapshot_version\030\005 \001(\003\022#\n\033del" +
                        "eted_at_snapshot_version\030\006 \001(\003\0224\n\010metadat" +
                        "a\030\003 \001(\0132\".xtreemstorage.mrc.db.FileMetada" +
                        "ta\"\252\002\n\005Usage\022\022\n\nfile_count\030\001 \001(\003\022\023\n\013error" +
                        "_count\030\013 \001(\003\022\033\n\023logical_usage_bytes\030\003 \001(\003" +
                        "\022 \n\030hdd_physical_usage_bytes\030\002 \001(\003\022!\n\031hdd" +
                        "_allocated_usage_bytes\030\006 \001(\003\022 \n\030ssd_physi" +
                        "cal_usage_bytes\030\004 \001(\003\022!\n\031ssd_allocated_u" +
                        "sage_bytes\030\007 \001(\003\022!\n\031nvme_physical_usage_b" +
                        "ytes\030\010 \001(\003\022\"\n\032nvme_allocated_usage_bytes\030" +
                        "\n \001(\003J\004\010\005\020\006J\004\010\t\020\n\"(\n\rSnapshotState\022\027\n\017cur" +
                        "rent_version\030\001 \001(\003\"K\n\021FileRetentionLock\022\027" +
                        "\n\017retention_flags\030\001 \001(\003\022\035\n\025retention_time" +
                        "stamp_s\030\002 \001(\003\"\260\001\n\020FileErrorDetails\022D\n\nerr" +
                        "or_code\030\001 \001(\01620.xtreemstorage.mrc.db.Fil" +
                        "eErrorDetails.ErrorCode\022\017\n\007details\030\002 \001(\t" +
                        "\022\023\n\013timestamp_s\030\003 \001(\003\"0\n\tErrorCode\022\010\n\004LOS" +
                        "T\020\000\022\031\n\025MAJORITY_INACCESSIBLE\020\001*)\n\013DeviceClass\022\007" +
                        "\n\003HDD\020\000\022\007\n\003SSD\020\001\022\010\n\004NVME\020\002B\023\n\021com.quobyte" +
                        ".proto"
        };
        // Parses the data and links it against the listed files. The array must supply the
        // descriptor of every file the data imports. Each getDescriptor() call here also forces
        // that class's own initialization first. A missing or wrong dependency makes the build
        // throw, and that aborts initialization of this class.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                com.peldavik.proto.GlobalTypes.getDescriptor(),
                                com.peldavik.proto.FILEDATAMODEL.getDescriptor(),
                                com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor(),
                        });
        // Top-level message types are indexed in declaration order within the data. Index 0 must
        // be FileMetadata. If the declaration order changes, every get(n) below has to move with
        // it, or a descriptor is paired with the wrong name.
        internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // Names are the accessor suffixes of the fields, in the descriptor's field order. For
        // example, "PosixAttrs" resolves to getPosixAttrs/hasPosixAttrs, and the repeated "Xattrs"
        // to getXattrsList/getXattrsCount. The methods are looked up by reflection only when the
        // table is first initialized for use, so a misspelled or misordered name fails then, not
        // here. This list has 18 names, so FileMetadata must declare 18 fields.
        internal_static_xtreemstorage_mrc_db_FileMetadata_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor,
                new String[]{"PosixAttrs", "SystemAttrs", "Xattrs", "StorageLayout", "Acl", "FileRetentionLock", "SegmentCreationType", "SegmentCreationParameters", "EncryptionContext", "CreatedAtSnapshotVersion", "DeletedAtSnapshotVersion", "CopyFileTombstone", "PreviousVersionFileId", "Discarded", "IsHeadOfVersionList", "LastMetadataUpdateByRpcRequestId", "OBSOLETEFileName", "OBSOLETEParentFileId",});
        // Nested indices count within the parent message, not the file. This is nested type 0 of
        // FileMetadata, so it must be assigned after the parent's descriptor above.
        internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor =
                internal_static_xtreemstorage_mrc_db_FileMetadata_descriptor.getNestedTypes().get(0);
        // Two names, so the nested message must declare exactly two fields in this order.
        internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileMetadata_SegmentCreationParameters_descriptor,
                new String[]{"SubsequentSegmentSizeBytes", "SubsequentSegmentLayout",});
        // Index 1. From here to 446 the top-level indices run 1 to 19 without gaps, matching
        // declaration order.
        internal_static_xtreemstorage_mrc_db_StorageLayout_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_xtreemstorage_mrc_db_StorageLayout_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_StorageLayout_descriptor,
                new String[]{"OnDiskFormat", "Distribution", "ReplicationFactor",});
        // Index 2. Its name list has three entries, so ReplicaSet's descriptor must hold three
        // fields in that order.
        internal_static_xtreemstorage_mrc_db_ReplicaSet_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_xtreemstorage_mrc_db_ReplicaSet_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ReplicaSet_descriptor,
                new String[]{"Version", "DeviceId", "RequiresCatchUp",});
        internal_static_xtreemstorage_mrc_db_Segment_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Seven names. "Stripe" is listed third and is a repeated field, so its accessors take the
        // List/Count forms.
        internal_static_xtreemstorage_mrc_db_Segment_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_Segment_descriptor,
                new String[]{"StartOffset", "Length", "Stripe", "StorageLayout", "SegmentEncryptionKey", "EffectiveFailureDomainSpread", "RequiresCatchUp",});
        internal_static_xtreemstorage_mrc_db_FileLayout_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_xtreemstorage_mrc_db_FileLayout_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileLayout_descriptor,
                new String[]{"Segment", "Version",});
        // Index 5. Its two nested types are picked up by index 0 and 1 just below, so their
        // declaration order inside RemoteFileStub matters.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor,
                new String[]{"PeldavikLocation", "MaterializerCommand", "EstimatedFileSize", "Version", "StubCreationTimestampMs",});
        // Nested index 0 of RemoteFileStub. It has the same simple name as the nested type at 368,
        // but the two are distinct messages with separate descriptors and tables.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor =
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor.getNestedTypes().get(0);
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_PeldavikLocation_descriptor,
                new String[]{"FileId", "ExternalLocationId",});
        // Nested index 1 of RemoteFileStub. Swapping it with index 0 would pair each descriptor
        // with the other's field names.
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_descriptor =
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_descriptor.getNestedTypes().get(1);
        internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_RemoteFileStub_MaterializerCommand_descriptor,
                new String[]{"FetchOrder",});
        internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_AsyncReplicationDestination_descriptor,
                new String[]{"DestinationClusterUuid", "DestinationVolumeUuid", "LastSeenMillis",});
        // Index 7. Its nested type is looked up at 368 and depends on this line having run first.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor,
                new String[]{"Protocol", "PeldavikLocation",});
        // Nested index 0 of ExternalStorageLocation, resolved against this parent rather than
        // RemoteFileStub.
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor =
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_descriptor.getNestedTypes().get(0);
        internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_ExternalStorageLocation_PeldavikLocation_descriptor,
                new String[]{"ClusterUuid", "VolumeUuid",});
        // Index 8. Five names, in the order the fields are declared.
        internal_static_xtreemstorage_mrc_db_VolumeConnection_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_xtreemstorage_mrc_db_VolumeConnection_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_VolumeConnection_descriptor,
                new String[]{"Identifier", "ConnectionType", "Deleted", "ExternalStorageLocation", "AsyncReplicationDestination",});
        // Index 9. The message type at index 10, assigned next, refers to this one through a
        // field, but descriptor linking was already done by the build at 295.
        internal_static_xtreemstorage_mrc_db_LogSequenceNumber_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_xtreemstorage_mrc_db_LogSequenceNumber_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_LogSequenceNumber_descriptor,
                new String[]{"EpochNo", "SequenceNo",});
        internal_static_xtreemstorage_mrc_db_FileStubResolverState_descriptor =
                getDescriptor().getMessageTypes().get(10);
        internal_static_xtreemstorage_mrc_db_FileStubResolverState_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileStubResolverState_descriptor,
                new String[]{"LastProcessedUpdate",});
        // Index 11. Eight names, including the one that starts with "OBSOLETE". It keeps its
        // prefix exactly, since lookup is by exact accessor name.
        internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_descriptor =
                getDescriptor().getMessageTypes().get(11);
        internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_DynamicFileMetadata_descriptor,
                new String[]{"FileLayout", "LastScrubTimestampS", "OBSOLETERepairedFromMinority", "RepairedFromMinorityTimestampS", "RestoredEcFile30Pre", "RestoredEcFile", "LocalFileState", "RemoteFileStub",});
        // Index 12. The 14 names must match its 14 fields one for one.
        internal_static_xtreemstorage_mrc_db_PosixAttributes_descriptor =
                getDescriptor().getMessageTypes().get(12);
        internal_static_xtreemstorage_mrc_db_PosixAttributes_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_PosixAttributes_descriptor,
                new String[]{"Id", "Owner", "Group", "Mode", "Atime", "Ctime", "Mtime", "Crtime", "Size", "Nlinks", "SymlinkTarget", "AllocatedBytes", "PhysicalBytes", "Rdev",});
        // Index 13. Its nested type at 410 is resolved from this descriptor, so this line must
        // come first.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor =
                getDescriptor().getMessageTypes().get(13);
        internal_static_xtreemstorage_mrc_db_SystemAttributes_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor,
                new String[]{"TruncateEpoch", "IssuedTruncateEpoch", "Immutable", "WindowsAttributes", "AllocatedSizeRecord",});
        // Nested index 0 of SystemAttributes.
        internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_descriptor =
                internal_static_xtreemstorage_mrc_db_SystemAttributes_descriptor.getNestedTypes().get(0);
        internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SystemAttributes_AllocatedSizeRecord_descriptor,
                new String[]{"DeviceClass", "AllocatedSizeInBytes", "PhysicalSizeInBytes",});
        // Index 14. Both this type and index 15 carry a "Metadata" field of type FileMetadata.
        // Each table resolves its own accessors on its own message class.
        internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor =
                getDescriptor().getMessageTypes().get(14);
        internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_DirectoryTreeIndexEntry_descriptor,
                new String[]{"Metadata", "FileId", "Deleted", "CreatedByRpcRequestId", "DeletedByRpcRequestId",});
        // Index 15. Six names. Order follows field declaration, not field number.
        internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor =
                getDescriptor().getMessageTypes().get(15);
        internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileIdIndexEntry_descriptor,
                new String[]{"ParentId", "FileName", "OBSOLETEVersion", "CreatedAtSnapshotVersion", "DeletedAtSnapshotVersion", "Metadata",});
        // Index 16. Nine names, one per field.
        internal_static_xtreemstorage_mrc_db_Usage_descriptor =
                getDescriptor().getMessageTypes().get(16);
        internal_static_xtreemstorage_mrc_db_Usage_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_Usage_descriptor,
                new String[]{"FileCount", "ErrorCount", "LogicalUsageBytes", "HddPhysicalUsageBytes", "HddAllocatedUsageBytes", "SsdPhysicalUsageBytes", "SsdAllocatedUsageBytes", "NvmePhysicalUsageBytes", "NvmeAllocatedUsageBytes",});
        internal_static_xtreemstorage_mrc_db_SnapshotState_descriptor =
                getDescriptor().getMessageTypes().get(17);
        internal_static_xtreemstorage_mrc_db_SnapshotState_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_SnapshotState_descriptor,
                new String[]{"CurrentVersion",});
        internal_static_xtreemstorage_mrc_db_FileRetentionLock_descriptor =
                getDescriptor().getMessageTypes().get(18);
        internal_static_xtreemstorage_mrc_db_FileRetentionLock_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileRetentionLock_descriptor,
                new String[]{"RetentionFlags", "RetentionTimestampS",});
        // Index 19 is the last top-level message. The data declares 20, so get(20) would throw
        // IndexOutOfBoundsException.
        internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor =
                getDescriptor().getMessageTypes().get(19);
        internal_static_xtreemstorage_mrc_db_FileErrorDetails_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_xtreemstorage_mrc_db_FileErrorDetails_descriptor,
                new String[]{"ErrorCode", "Details", "TimestampS",});
        // Fetches each dependency's descriptor again. Java runs a static initializer at most once,
        // so these calls return the already-built descriptors and rebuild nothing.
        com.peldavik.proto.GlobalTypes.getDescriptor();
        com.peldavik.proto.FILEDATAMODEL.getDescriptor();
        com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
