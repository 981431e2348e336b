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
                {"\n\u0016db/DBREPLICATION.proto\u0012\u0002db\u001a\u0011pbrpc/PBRPC.proto\u001a\u0014db/DBDATAMODEL.proto\"\u00a9\u0001\n\u001bGetLogSequenceNumberRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012\u0015\n\rtarget_device\u0018\u0002 \u0001(\t\u0012)\n\nsender_lsn\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012\u0011\n\tsender_id\u0018\u0004 \u0001(\t\u0012\u001e\n\u0016wait_for_idle_database\u0018\u0005 \u0001(\b\"\u00f0\u0002\n\u001cGetLogSequenceNumberResponse\u0012*\n\u000bcurrent_lsn\u0018\u0001 \u0001(\u000b2\u0015.db.LogSequenceNumber\u00124\n\u0015last_acknowledged_lsn\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012#\n\u001bungracefully_closed_locally\u0018\u0002 \u0001(\b\u00126\n\u0017latest_epoch_change_lsn\u0018\u0004 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012O\n0latest_epoch_change_last_lsn_from_previous_epoch\u0018\u0005 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012#\n\u000breplica_set\u0018\u0006 \u0001(\u000b2\u000e.db.ReplicaSet\u0012\u001b\n\u0013database_is_deleted\u0018\u0007 \u0001(\b\"-\n\u000bLogPosition\u0012\u000e\n\u0006handle\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006offset\u0018\u0002 \u0001(\u0003\"\u009b\u0002\n\u000fGetStateRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012-\n\u000efirst_lsn_excl\u0018\u0002 \u0001(\u000b2\u0015.db.LogSequenceNumber\u00129\n\u0016OBSOLETE_last_lsn_excl\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumberB\u0002\u0018\u0001\u0012\u0015\n\rtarget_device\u0018\u0004 \u0001(\t\u0012$\n\u000blogPosition\u0018\u0005 \u0001(\u000b2\u000f.db.LogPosition\u0012\u0013\n\u000bprefer_logs\u0018\u0006 \u0001(\b\u00125\n)OBSOLETE_dont_wait_for_pending_log_writes\u0018\u0007 \u0001(\bB\u0002\u0018\u0001\"\u00a9\u0004\n\u0010GetStateResponse\u0012>\n\u000bcheckpoints\u0018\u0007 \u0003(\u000b2).db.GetStateResponse.CheckpointDescriptor\u0012(\n\u000fnextLogPosition\u0018\u0004 \u0001(\u000b2\u000f.db.LogPosition\u0012N\n$OBSOLETE_checkpoint_file_descriptors\u0018\u0001 \u0003(\u000b2\u001c.db.CheckpointFileDescriptorB\u0002\u0018\u0001\u0012/\n\fOBSOLETE_lsn\u0018\u0002 \u0001(\u000b2\u0015.db.LogSequenceNumberB\u0002\u0018\u0001\u0012<\n\u001aOBSOLETE_checkpoint_header\u0018\u0006 \u0001(\u000b2\u0014.db.CheckpointHeaderB\u0002\u0018\u0001\u00122\n&OBSOLETE_all_requested_state_contained\u0018\u0003 \u0001(\bB\u0002\u0018\u0001\u0012(\n\u001cOBSOLETE_checkpoint_checksum\u0018\u0005 \u0001(\u0005B\u0002\u0018\u0001\u001a\u008d\u0001\n\u0014CheckpointDescriptor\u0012\"\n\u0003lsn\u0018\u0001 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012$\n\u0006header\u0018\u0002 \u0001(\u000b2\u0014.db.CheckpointHeader\u0012+\n\u0005files\u0018\u0003 \u0003(\u000b2\u001c.db.CheckpointFileDescriptor\"\u008d\u0001\n\u000fGetChunkRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012,\n\rcheckpointLsn\u0018\u0002 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012\u000e\n\u0006handle\u0018\u0003 \u0001(\t\u0012\u000e\n\u0006number\u0018\u0004 \u0001(\u0005\u0012\u0015\n\rtarget_device\u0018\u0005 \u0001(\t\"/\n\u0010GetChunkResponse\u0012\u000e\n\u0006number\u0018\u0001 \u0001(\u0005\u0012\u000b\n\u0003crc\u0018\u0002 \u0001(\u0005\"\u00dd\u0002\n\u0010ReplicateRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012\u001b\n\u0013sender_replica_uuid\u0018\u0002 \u0001(\t\u0012\"\n\u0016OBSOLETE_target_device\u0018\u0003 \u0001(\tB\u0002\u0018\u0001\u0012\u0018\n\u0010target_device_id\u0018\t \u0001(\u0003\u0012(\n\tfirst_lsn\u0018\u0004 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012'\n\blast_lsn\u0018\u0007 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012#\n\u001bcontains_checkpoint_trigger\u0018\u0005 \u0001(\b\u0012/\n\u0010first_source_lsn\u0018\u0006 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012.\n\u000flast_source_lsn\u0018\b \u0001(\u000b2\u0015.db.LogSequenceNumber\"\u0013\n\u0011ReplicateResponse\"\u00be\u0001\n\u0015SendReplicaSetRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012#\n\u000breplica_set\u0018\u0002 \u0001(\u000b2\u000e.db.ReplicaSet\u0012\"\n\u0003lsn\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012\u0015\n\rtarget_device\u0018\u0004 \u0001(\t\u0012\u0011\n\tsender_id\u0018\u0005 \u0001(\t\u0012\u001b\n\u0013replica_set_version\u0018\u0006 \u0001(\u0003\"\u0018\n\u0016SendReplicaSetResponse\"\u00cd\u0001\n\u001fVerifyCheckpointChecksumRequest\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012\"\n\u0003lsn\u0018\u0002 \u0001(\u000b2\u0015.db.LogSequenceNumber\u0012\u0015\n\rtarget_device\u0018\u0003 \u0001(\t\u0012\u001e\n\bchecksum\u0018\u0005 \u0001(\u000b2\f.db.Checksum\u0012\u001c\n\u0014checkpoint_signature\u0018\u0006 \u0001(\u0003\u0012\u001a\n\u000eOBSOLETE_crc32\u0018\u0004 \u0001(\u0005B\u0002\u0018\u0001\"\"\n VerifyCheckpointChecksumResponse\"\u0087\u0001\n\u001cStreamDatabaseChangesRequest\u0012\u0011\n\tstream_id\u0018\u0001 \u0001(\t\u0012\u0015\n\rdatabase_name\u0018\u0002 \u0001(\t\u0012&\n\u0003lsn\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumberB\u0002\u0018\u0001\u0012\u0015\n\rtarget_device\u0018\u0004 \u0001(\t\"{\n\u001dStreamDatabaseChangesResponse\u0012\u0015\n\rdatabase_name\u0018\u0001 \u0001(\t\u0012\u001f\n\u0013switch_to_pull_mode\u0018\u0002 \u0001(\bB\u0002\u0018\u0001\u0012\"\n\u0003lsn\u0018\u0003 \u0001(\u000b2\u0015.db.LogSequenceNumber\"F\n\u001aCloseDatabaseStreamRequest\u0012\u0011\n\tstream_id\u0018\u0001 \u0001(\t\u0012\u0015\n\rtarget_device\u0018\u0002 \u0001(\t\"\u001d\n\u001bCloseDatabaseStreamResponse2\u00e6\u0005\n\u0012ReplicationService\u0012I\n\treplicate\u0012\u0014.db.ReplicateRequest\u001a\u0015.db.ReplicateResponse\"\u000f\u008d\u00b5\u0018\u0002\0\0\0\u00a0\u00b5\u0018\u0001\u00a8\u00b5\u0018\u0001\u0012b\n\u0014getLogSequenceNumber\u0012\u001f.db.GetLogSequenceNumberRequest\u001a .db.GetLogSequenceNumberResponse\"\u0007\u008d\u00b5\u0018\u0003\0\0\0\u0012B\n\bgetState\u0012\u0013.db.GetStateRequest\u001a\u0014.db.GetStateResponse\"\u000b\u008d\u00b5\u0018\u0004\0\0\0\u0098\u00b5\u0018\u0001\u0012B\n\bgetChunk\u0012\u0013.db.GetChunkRequest\u001a\u0014.db.GetChunkResponse\"\u000b\u008d\u00b5\u0018\u0005\0\0\0\u0098\u00b5\u0018\u0001\u0012T\n\u000esendReplicaSet\u0012\u0019.db.SendReplicaSetRequest\u001a\u001a.db.SendReplicaSetResponse\"\u000b\u008d\u00b5\u0018\u0006\0\0\0\u00a8\u00b5\u0018\u0001\u0012n\n\u0018verifyCheckpointChecksum\u0012#.db.VerifyCheckpointChecksumRequest\u001a$.db.VerifyCheckpointChecksumResponse\"\u0007\u008d\u00b5\u0018\u0007\0\0\0\u0012i\n\u0015streamDatabaseChanges\u0012 .db.StreamDatabaseChangesRequest\u001a!.db.StreamDatabaseChangesResponse\"\u000b\u008d\u00b5\u0018\b\0\0\0\u0098\u00b5\u0018\u0001\u0012_\n\u0013closeDatabaseStream\u0012\u001e.db.CloseDatabaseStreamRequest\u001a\u001f.db.CloseDatabaseStreamResponse\"\u0007\u008d\u00b5\u0018\t\0\0\0\u001a\u0007\u0095\u00b5\u0018\u00a0\u0086\u0001\0B\u0013\n\u0011com.peldavik.proto"};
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
