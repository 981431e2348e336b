package com.peldavik.proto;

public final class DBREPLICATION
{

    private DBREPLICATION()
    {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry)
    {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry)
    {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite)registry);
    }

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor()
    {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor
    descriptor;



    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetLogSequenceNumberRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetLogSequenceNumberRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetLogSequenceNumberResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetLogSequenceNumberResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_LogPosition_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_LogPosition_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetStateRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetStateRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetStateResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetStateResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetStateResponse_CheckpointDescriptor_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetStateResponse_CheckpointDescriptor_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetChunkRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetChunkRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_GetChunkResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_GetChunkResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_ReplicateRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_ReplicateRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_ReplicateResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_ReplicateResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_SendReplicaSetRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_SendReplicaSetRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_SendReplicaSetResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_SendReplicaSetResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_VerifyCheckpointChecksumRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_VerifyCheckpointChecksumRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_VerifyCheckpointChecksumResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_VerifyCheckpointChecksumResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_StreamDatabaseChangesRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_StreamDatabaseChangesRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_StreamDatabaseChangesResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_StreamDatabaseChangesResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_CloseDatabaseStreamRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_CloseDatabaseStreamRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_db_CloseDatabaseStreamResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_db_CloseDatabaseStreamResponse_fieldAccessorTable;

    static
    {

        java.lang.String[] descriptorData = new java.lang.String[]
                {
                        "\n\026db/DBREPLICATION.proto\022\002db\032\021pbrpc/PBRP" +
                        "C.proto\032\024db/DBDATAMODEL.proto\"\251\001\n\033GetLog" +
                        "SequenceNumberRequest\022\025\n\rdatabase_name\030\001" +
                        " \001(\t\022\025\n\rtarget_device\030\002 \001(\t\022)\n\nsender_ls" +
                        "n\030\003 \001(\0132\025.db.LogSequenceNumber\022\021\n\tsender" +
                        "_id\030\004 \001(\t\022\036\n\026wait_for_idle_database\030\005 \001(" +
                        "\010\"\360\002\n\034GetLogSequenceNumberResponse\022*\n\013cu" +
                        "rrent_lsn\030\001 \001(\0132\025.db.LogSequenceNumber\0224" +
                        "\n\025last_acknowledged_lsn\030\003 \001(\0132\025.db.LogSe" +
                        "quenceNumber\022#\n\033ungracefully_closed_loca" +
                        "lly\030\002 \001(\010\0226\n\027latest_epoch_change_lsn\030\004 \001" +
                        "(\0132\025.db.LogSequenceNumber\022O\n0latest_epoc" +
                        "h_change_last_lsn_from_previous_epoch\030\005 " +
                        "\001(\0132\025.db.LogSequenceNumber\022#\n\013replica_se" +
                        "t\030\006 \001(\0132\016.db.ReplicaSet\022\033\n\023database_is_d" +
                        "eleted\030\007 \001(\010\"-\n\013LogPosition\022\016\n\006handle\030\001 " +
                        "\001(\t\022\016\n\006offset\030\002 \001(\003\"\233\002\n\017GetStateRequest\022" +
                        "\025\n\rdatabase_name\030\001 \001(\t\022-\n\016first_lsn_excl" +
                        "\030\002 \001(\0132\025.db.LogSequenceNumber\0229\n\026OBSOLET" +
                        "E_last_lsn_excl\030\003 \001(\0132\025.db.LogSequenceNu" +
                        "mberB\002\030\001\022\025\n\rtarget_device\030\004 \001(\t\022$\n\013logPo" +
                        "sition\030\005 \001(\0132\017.db.LogPosition\022\023\n\013prefer_" +
                        "logs\030\006 \001(\010\0225\n)OBSOLETE_dont_wait_for_pen" +
                        "ding_log_writes\030\007 \001(\010B\002\030\001\"\251\004\n\020GetStateRe" +
                        "sponse\022>\n\013checkpoints\030\007 \003(\0132).db.GetStat" +
                        "eResponse.CheckpointDescriptor\022(\n\017nextLo" +
                        "gPosition\030\004 \001(\0132\017.db.LogPosition\022N\n$OBSO" +
                        "LETE_checkpoint_file_descriptors\030\001 \003(\0132\034" +
                        ".db.CheckpointFileDescriptorB\002\030\001\022/\n\014OBSO" +
                        "LETE_lsn\030\002 \001(\0132\025.db.LogSequenceNumberB\002\030" +
                        "\001\022<\n\032OBSOLETE_checkpoint_header\030\006 \001(\0132\024." +
                        "db.CheckpointHeaderB\002\030\001\0222\n&OBSOLETE_all_" +
                        "requested_state_contained\030\003 \001(\010B\002\030\001\022(\n\034O" +
                        "BSOLETE_checkpoint_checksum\030\005 \001(\005B\002\030\001\032\215\001" +
                        "\n\024CheckpointDescriptor\022\"\n\003lsn\030\001 \001(\0132\025.db" +
                        ".LogSequenceNumber\022$\n\006header\030\002 \001(\0132\024.db." +
                        "CheckpointHeader\022+\n\005files\030\003 \003(\0132\034.db.Che" +
                        "ckpointFileDescriptor\"\215\001\n\017GetChunkReques" +
                        "t\022\025\n\rdatabase_name\030\001 \001(\t\022,\n\rcheckpointLs" +
                        "n\030\002 \001(\0132\025.db.LogSequenceNumber\022\016\n\006handle" +
                        "\030\003 \001(\t\022\016\n\006number\030\004 \001(\005\022\025\n\rtarget_device\030" +
                        "\005 \001(\t\"/\n\020GetChunkResponse\022\016\n\006number\030\001 \001(" +
                        "\005\022\013\n\003crc\030\002 \001(\005\"\335\002\n\020ReplicateRequest\022\025\n\rd" +
                        "atabase_name\030\001 \001(\t\022\033\n\023sender_replica_uui" +
                        "d\030\002 \001(\t\022\"\n\026OBSOLETE_target_device\030\003 \001(\tB" +
                        "\002\030\001\022\030\n\020target_device_id\030\t \001(\003\022(\n\tfirst_l" +
                        "sn\030\004 \001(\0132\025.db.LogSequenceNumber\022\'\n\010last_" +
                        "lsn\030\007 \001(\0132\025.db.LogSequenceNumber\022#\n\033cont" +
                        "ains_checkpoint_trigger\030\005 \001(\010\022/\n\020first_s" +
                        "ource_lsn\030\006 \001(\0132\025.db.LogSequenceNumber\022." +
                        "\n\017last_source_lsn\030\010 \001(\0132\025.db.LogSequence" +
                        "Number\"\023\n\021ReplicateResponse\"\276\001\n\025SendRepl" +
                        "icaSetRequest\022\025\n\rdatabase_name\030\001 \001(\t\022#\n\013" +
                        "replica_set\030\002 \001(\0132\016.db.ReplicaSet\022\"\n\003lsn" +
                        "\030\003 \001(\0132\025.db.LogSequenceNumber\022\025\n\rtarget_" +
                        "device\030\004 \001(\t\022\021\n\tsender_id\030\005 \001(\t\022\033\n\023repli" +
                        "ca_set_version\030\006 \001(\003\"\030\n\026SendReplicaSetRe" +
                        "sponse\"\315\001\n\037VerifyCheckpointChecksumReque" +
                        "st\022\025\n\rdatabase_name\030\001 \001(\t\022\"\n\003lsn\030\002 \001(\0132\025" +
                        ".db.LogSequenceNumber\022\025\n\rtarget_device\030\003" +
                        " \001(\t\022\036\n\010checksum\030\005 \001(\0132\014.db.Checksum\022\034\n\024" +
                        "checkpoint_signature\030\006 \001(\003\022\032\n\016OBSOLETE_c" +
                        "rc32\030\004 \001(\005B\002\030\001\"\"\n VerifyCheckpointChecks" +
                        "umResponse\"\207\001\n\034StreamDatabaseChangesRequ" +
                        "est\022\021\n\tstream_id\030\001 \001(\t\022\025\n\rdatabase_name\030" +
                        "\002 \001(\t\022&\n\003lsn\030\003 \001(\0132\025.db.LogSequenceNumbe" +
                        "rB\002\030\001\022\025\n\rtarget_device\030\004 \001(\t\"{\n\035StreamDa" +
                        "tabaseChangesResponse\022\025\n\rdatabase_name\030\001" +
                        " \001(\t\022\037\n\023switch_to_pull_mode\030\002 \001(\010B\002\030\001\022\"\n" +
                        "\003lsn\030\003 \001(\0132\025.db.LogSequenceNumber\"F\n\032Clo" +
                        "seDatabaseStreamRequest\022\021\n\tstream_id\030\001 \001" +
                        "(\t\022\025\n\rtarget_device\030\002 \001(\t\"\035\n\033CloseDataba" +
                        "seStreamResponse2\346\005\n\022ReplicationService\022" +
                        "I\n\treplicate\022\024.db.ReplicateRequest\032\025.db." +
                        "ReplicateResponse\"\017\215\265\030\002\000\000\000\240\265\030\001\250\265\030\001\022b\n\024ge" +
                        "tLogSequenceNumber\022\037.db.GetLogSequenceNu" +
                        "mberRequest\032 .db.GetLogSequenceNumberRes" +
                        "ponse\"\007\215\265\030\003\000\000\000\022B\n\010getState\022\023.db.GetState" +
                        "Request\032\024.db.GetStateResponse\"\013\215\265\030\004\000\000\000\230\265" +
                        "\030\001\022B\n\010getChunk\022\023.db.GetChunkRequest\032\024.db" +
                        ".GetChunkResponse\"\013\215\265\030\005\000\000\000\230\265\030\001\022T\n\016sendRe" +
                        "plicaSet\022\031.db.SendReplicaSetRequest\032\032.db" +
                        ".SendReplicaSetResponse\"\013\215\265\030\006\000\000\000\250\265\030\001\022n\n\030" +
                        "verifyCheckpointChecksum\022#.db.VerifyChec" +
                        "kpointChecksumRequest\032$.db.VerifyCheckpo" +
                        "intChecksumResponse\"\007\215\265\030\007\000\000\000\022i\n\025streamDa" +
                        "tabaseChanges\022 .db.StreamDatabaseChanges" +
                        "Request\032!.db.StreamDatabaseChangesRespon" +
                        "se\"\013\215\265\030\010\000\000\000\230\265\030\001\022_\n\023closeDatabaseStream\022\036" +
                        ".db.CloseDatabaseStreamRequest\032\037.db.Clos" +
                        "eDatabaseStreamResponse\"\007\215\265\030\t\000\000\000\032\007\225\265\030\240\206\001" +
                        "\000B\024\n\022com.peldavik.proto"
                };
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                com.peldavik.proto.PBRPC.getDescriptor(),
                                com.peldavik.proto.DBDATAMODEL.getDescriptor(),
                        });
        internal_static_db_GetLogSequenceNumberRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_db_GetLogSequenceNumberRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetLogSequenceNumberRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "TargetDevice",
                        "SenderLsn",
                        "SenderId",
                        "WaitForIdleDatabase",});
        internal_static_db_GetLogSequenceNumberResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_db_GetLogSequenceNumberResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetLogSequenceNumberResponse_descriptor,
                new java.lang.String[]{"CurrentLsn",
                        "LastAcknowledgedLsn",
                        "UngracefullyClosedLocally",
                        "LatestEpochChangeLsn",
                        "LatestEpochChangeLastLsnFromPreviousEpoch",
                        "ReplicaSet",
                        "DatabaseIsDeleted",});
        internal_static_db_LogPosition_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_db_LogPosition_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_LogPosition_descriptor,
                new java.lang.String[]{"Handle",
                        "Offset",});
        internal_static_db_GetStateRequest_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_db_GetStateRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetStateRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "FirstLsnExcl",
                        "OBSOLETELastLsnExcl",
                        "TargetDevice",
                        "LogPosition",
                        "PreferLogs",
                        "OBSOLETEDontWaitForPendingLogWrites",});
        internal_static_db_GetStateResponse_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_db_GetStateResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetStateResponse_descriptor,
                new java.lang.String[]{"Checkpoints",
                        "NextLogPosition",
                        "OBSOLETECheckpointFileDescriptors",
                        "OBSOLETELsn",
                        "OBSOLETECheckpointHeader",
                        "OBSOLETEAllRequestedStateContained",
                        "OBSOLETECheckpointChecksum",});
        internal_static_db_GetStateResponse_CheckpointDescriptor_descriptor =
                internal_static_db_GetStateResponse_descriptor.getNestedTypes().get(
                        0);
        internal_static_db_GetStateResponse_CheckpointDescriptor_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetStateResponse_CheckpointDescriptor_descriptor,
                new java.lang.String[]{"Lsn",
                        "Header",
                        "Files",});
        internal_static_db_GetChunkRequest_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_db_GetChunkRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetChunkRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "CheckpointLsn",
                        "Handle",
                        "Number",
                        "TargetDevice",});
        internal_static_db_GetChunkResponse_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_db_GetChunkResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_GetChunkResponse_descriptor,
                new java.lang.String[]{"Number",
                        "Crc",});
        internal_static_db_ReplicateRequest_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_db_ReplicateRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_ReplicateRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "SenderReplicaUuid",
                        "OBSOLETETargetDevice",
                        "TargetDeviceId",
                        "FirstLsn",
                        "LastLsn",
                        "ContainsCheckpointTrigger",
                        "FirstSourceLsn",
                        "LastSourceLsn",});
        internal_static_db_ReplicateResponse_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_db_ReplicateResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_ReplicateResponse_descriptor,
                new java.lang.String[]{});
        internal_static_db_SendReplicaSetRequest_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_db_SendReplicaSetRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_SendReplicaSetRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "ReplicaSet",
                        "Lsn",
                        "TargetDevice",
                        "SenderId",
                        "ReplicaSetVersion",});
        internal_static_db_SendReplicaSetResponse_descriptor =
                getDescriptor().getMessageTypes().get(10);
        internal_static_db_SendReplicaSetResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_SendReplicaSetResponse_descriptor,
                new java.lang.String[]{});
        internal_static_db_VerifyCheckpointChecksumRequest_descriptor =
                getDescriptor().getMessageTypes().get(11);
        internal_static_db_VerifyCheckpointChecksumRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_VerifyCheckpointChecksumRequest_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "Lsn",
                        "TargetDevice",
                        "Checksum",
                        "CheckpointSignature",
                        "OBSOLETECrc32",});
        internal_static_db_VerifyCheckpointChecksumResponse_descriptor =
                getDescriptor().getMessageTypes().get(12);
        internal_static_db_VerifyCheckpointChecksumResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_VerifyCheckpointChecksumResponse_descriptor,
                new java.lang.String[]{});
        internal_static_db_StreamDatabaseChangesRequest_descriptor =
                getDescriptor().getMessageTypes().get(13);
        internal_static_db_StreamDatabaseChangesRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_StreamDatabaseChangesRequest_descriptor,
                new java.lang.String[]{"StreamId",
                        "DatabaseName",
                        "Lsn",
                        "TargetDevice",});
        internal_static_db_StreamDatabaseChangesResponse_descriptor =
                getDescriptor().getMessageTypes().get(14);
        internal_static_db_StreamDatabaseChangesResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_StreamDatabaseChangesResponse_descriptor,
                new java.lang.String[]{"DatabaseName",
                        "SwitchToPullMode",
                        "Lsn",});
        internal_static_db_CloseDatabaseStreamRequest_descriptor =
                getDescriptor().getMessageTypes().get(15);
        internal_static_db_CloseDatabaseStreamRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_CloseDatabaseStreamRequest_descriptor,
                new java.lang.String[]{"StreamId",
                        "TargetDevice",});
        internal_static_db_CloseDatabaseStreamResponse_descriptor =
                getDescriptor().getMessageTypes().get(16);
        internal_static_db_CloseDatabaseStreamResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_db_CloseDatabaseStreamResponse_descriptor,
                new java.lang.String[]{});
        com.google.protobuf.ExtensionRegistry registry =
                com.google.protobuf.ExtensionRegistry.newInstance();
        registry.add(PBRPC.dataIn);
        registry.add(PBRPC.dataOut);
        registry.add(PBRPC.fifo);
        registry.add(PBRPC.interfaceId);
        registry.add(PBRPC.procId);
        com.google.protobuf.Descriptors.FileDescriptor
                .internalUpdateFileDescriptor(descriptor, registry);
        com.peldavik.proto.PBRPC.getDescriptor();
        com.peldavik.proto.DBDATAMODEL.getDescriptor();
    }

    // @@protoc_insertion_point(outer_class_scope)
}
