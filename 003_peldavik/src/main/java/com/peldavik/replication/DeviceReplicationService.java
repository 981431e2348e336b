/*
 * Implements the database replication RPCs for the databases held by one device. Most handlers
 * look up the database by name through the DatabaseHandle and answer ENTITY_NOT_FOUND when it is
 * absent. replicate passes incoming log entries through a per-database backlog and the shared
 * ReplicaApplier. getState and getChunk let a replica copy the latest checkpoint file by file.
 * streamDatabaseChanges hands the call to the SubscriptionManager. Checked errors become error
 * responses rather than exceptions.
 */
package com.peldavik.replication;

import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.ReplicaApplier;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.log.batch.LogBatchIterator;
import com.peldavik.proto.DBDATAMODEL$CheckpointFileDescriptor;
import com.peldavik.proto.DBDATAMODEL$Checksum;
import com.peldavik.proto.DBREPLICATION$CloseDatabaseStreamRequest;
import com.peldavik.proto.DBREPLICATION$CloseDatabaseStreamResponse;
import com.peldavik.proto.DBREPLICATION$GetChunkRequest;
import com.peldavik.proto.DBREPLICATION$GetChunkResponse;
import com.peldavik.proto.DBREPLICATION$GetLogSequenceNumberRequest;
import com.peldavik.proto.DBREPLICATION$GetLogSequenceNumberResponse;
import com.peldavik.proto.DBREPLICATION$GetLogSequenceNumberResponse$Builder;
import com.peldavik.proto.DBREPLICATION$GetStateRequest;
import com.peldavik.proto.DBREPLICATION$GetStateResponse;
import com.peldavik.proto.DBREPLICATION$GetStateResponse$Builder;
import com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor;
import com.peldavik.proto.DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder;
import com.peldavik.proto.DBREPLICATION$ReplicateRequest;
import com.peldavik.proto.DBREPLICATION$ReplicateResponse;
import com.peldavik.proto.DBREPLICATION$SendReplicaSetRequest;
import com.peldavik.proto.DBREPLICATION$SendReplicaSetResponse;
import com.peldavik.proto.DBREPLICATION$StreamDatabaseChangesRequest;
import com.peldavik.proto.DBREPLICATION$VerifyCheckpointChecksumRequest;
import com.peldavik.proto.DBREPLICATION$VerifyCheckpointChecksumResponse;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.database.Volume;
import com.peldavik.replication.subscription.SubscriptionManager;
import com.peldavik.rpc.RpcCall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Answers the replication requests for the databases of one device: a primary sends log entries
 * (replicate), replicas ask for the LSN, fetch checkpoints (getState, getChunk) and stream the
 * changes of a database (async replication).
 */
class DeviceReplicationService extends DBREPLICATIONServiceSkeleton {
    /** Checkpoint files are sent in chunks of this size. */
    static final int CHUNK_SIZE = 1024 * 1024;

    private final DeviceId deviceId;
    private final DatabaseHandle databases;
    private final SubscriptionManager subscriptions;
    private final ReplicaApplier applier = new ReplicaApplier();
    /**
     * Holds one backlog per database name, created on the first replicate call for that database
     * and kept across calls.
     */
    private final Map<String, ReplicaBacklog> backlogs = new ConcurrentHashMap<>();

    DeviceReplicationService(DeviceId deviceId, DatabaseHandle databases, SubscriptionManager subscriptions) {
        this.deviceId = deviceId;
        this.databases = databases;
        this.subscriptions = subscriptions;
    }

    /**
     * A missing database becomes ENTITY_NOT_FOUND with the device in the message, for example
     * "database x is not on d:42".
     */
    private Volume database(String name) throws ErrorResponseException {
        Volume volume = databases.getVolume(name);
        if (volume == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "database %s is not on d:%s", name, deviceId);
        }
        return volume;
    }

    /** Applies the entries in data, in LSN order; entries that arrive early wait in a backlog. */
    @Override
    public void replicate(DBREPLICATION$ReplicateRequest request, ReusableBuffer data, RpcCall rpcCall) {
        try {
            Volume volume = database(request.getDatabaseName());
            // computeIfAbsent on the concurrent map creates the backlog at most once, even when
            // two replicate calls for the same database race.
            ReplicaBacklog backlog = backlogs.computeIfAbsent(volume.getName(),
                    name -> new ReplicaBacklog(volume, databases.getConfig().getLogPath()));
            LogBatchIterator entries = new LogBatchIterator(volume.getName(), data, data.position(), databases.getSink());
            while (entries.hasNext()) {
                LogEntry entry = entries.next();
                // An entry already in the backlog, such as one sent again, is released with free
                // and not added a second time.
                if (backlog.contains(entry)) {
                    entry.free();
                } else {
                    backlog.addEntry(entry);
                }
            }
            // The whole batch is queued before any of it is applied, so the order of entries
            // within one request does not matter.
            backlog.applyAll(volume, applier);
            rpcCall.sendResponse(DBREPLICATION$ReplicateResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        }
    }

    @Override
    public void getLogSequenceNumber(DBREPLICATION$GetLogSequenceNumberRequest request, RpcCall rpcCall) {
        Volume volume = databases.getVolume(request.getDatabaseName());
        DBREPLICATION$GetLogSequenceNumberResponse$Builder response = DBREPLICATION$GetLogSequenceNumberResponse.newBuilder();
        // A missing database is not an error here: the reply marks it deleted and carries no LSN
        // and no replica set.
        if (volume == null) {
            response.setDatabaseIsDeleted(true);
        } else {
            response.setCurrentLsn(volume.getLastLsn().toProto());
            if (volume.getReplicaSet(false) != null) {
                response.setReplicaSet(volume.getReplicaSet(false).toProto());
            }
        }
        rpcCall.sendResponse(response.build(), null);
    }

    /** Describes the database's latest checkpoint; its files are fetched with getChunk. */
    @Override
    public void getState(DBREPLICATION$GetStateRequest request, RpcCall rpcCall) {
        try {
            Volume volume = database(request.getDatabaseName());
            Checkpoint checkpoint = databases.getCheckpoints().getLatestCheckpoint(volume.getName());
            DBREPLICATION$GetStateResponse$Builder response = DBREPLICATION$GetStateResponse.newBuilder();
            // With no checkpoint yet, the response holds no descriptor and the replica has nothing
            // to fetch.
            if (checkpoint != Checkpoint.EMPTY) {
                File dir = databases.getCheckpoints().getCheckpointDir(volume.getName(), checkpoint.getLsn());
                DBREPLICATION$GetStateResponse$CheckpointDescriptor$Builder descriptor =
                        DBREPLICATION$GetStateResponse$CheckpointDescriptor.newBuilder()
                                .setLsn(checkpoint.getLsn().toProto()).setHeader(checkpoint.getHeader());
                for (Object o : checkpoint.getFiles()) {
                    File file = (File) o;
                    // Names are relative to the checkpoint directory; for example, dir/data/f1
                    // gives "data/f1", which is the handle getChunk expects.
                    descriptor.addFiles(DBDATAMODEL$CheckpointFileDescriptor.newBuilder()
                            .setName(dir.toPath().relativize(file.toPath()).toString()).setSize(file.length()));
                }
                response.addCheckpoints(descriptor);
            }
            rpcCall.sendResponse(response.build(), null);
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        }
    }

    /** Sends chunk number of the checkpoint file named by the handle, with its CRC32. */
    @Override
    public void getChunk(DBREPLICATION$GetChunkRequest request, RpcCall rpcCall) {
        try {
            Volume volume = database(request.getDatabaseName());
            File dir = databases.getCheckpoints().getCheckpointDir(volume.getName(),
                    new LogSequenceNumber(request.getCheckpointLsn()));
            File file = new File(dir, request.getHandle());
            // Canonical paths resolve handles like "../x" and symbolic links. A handle that leads
            // outside the checkpoint directory, or that is not a regular file, is reported as not
            // found.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "no checkpoint file %s", request.getHandle());
            }
            // The cast to long keeps chunk numbers from 2048 up from overflowing int, since 2048 ×
            // 1 MiB is 2^31.
            long offset = (long) request.getNumber() * CHUNK_SIZE;
            byte[] chunk;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // For a 2.5 MiB file, chunk 2 starts at offset 2 MiB and is 0.5 MiB long. Chunk 3
                // starts at offset 3 MiB, its length clamps to 0, and an empty chunk with CRC 0 is
                // sent.
                chunk = new byte[(int) Math.max(0, Math.min(CHUNK_SIZE, in.length() - offset))];
                in.seek(offset);
                in.readFully(chunk);
            }
            CRC32 crc = new CRC32();
            crc.update(chunk);
            ReusableBuffer buffer = BufferPool.allocate(chunk.length);
            buffer.put(chunk);
            buffer.flip();
            // The int cast keeps the CRC's low 32 bits, so values from 2^31 up arrive as negative
            // ints. The chunk bytes travel as the call's attached buffer, not inside the message.
            rpcCall.sendResponse(DBREPLICATION$GetChunkResponse.newBuilder().setNumber(request.getNumber())
                    .setCrc((int) crc.getValue()).build(), Collections.singletonList(buffer));
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        } catch (IOException e) {
            rpcCall.sendErrorResponse(new ErrorResponseException(RPC$ErrorType.IO_ERROR, e).getErrorResponse());
        }
    }

    /** Replica sets reach the replicas with the log (replica add and remove entries). */
    @Override
    public void sendReplicaSet(DBREPLICATION$SendReplicaSetRequest request, RpcCall rpcCall) {
        rpcCall.sendResponse(DBREPLICATION$SendReplicaSetResponse.getDefaultInstance(), null);
    }

    @Override
    public void verifyCheckpointChecksum(DBREPLICATION$VerifyCheckpointChecksumRequest request, RpcCall rpcCall) {
        try {
            Volume volume = database(request.getDatabaseName());
            // The expected checksum is read from a ".checksum" file in the checkpoint directory. A
            // missing or unparsable file raises an IOException and is answered with IO_ERROR.
            File file = new File(databases.getCheckpoints().getCheckpointDir(volume.getName(),
                    new LogSequenceNumber(request.getLsn())), ".checksum");
            DBDATAMODEL$Checksum stored = DBDATAMODEL$Checksum.parseFrom(Files.readAllBytes(file.toPath()));
            // Protobuf equality compares every field of the two checksums; any difference gives
            // OBJECT_CHECKSUM_MISMATCH with the stored value in the message.
            if (!stored.equals(request.getChecksum())) {
                throw new ErrorResponseException(RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH,
                        "checkpoint %s of %s has checksum %s", request.getLsn(), volume.getName(), stored);
            }
            rpcCall.sendResponse(DBREPLICATION$VerifyCheckpointChecksumResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        } catch (IOException e) {
            rpcCall.sendErrorResponse(new ErrorResponseException(RPC$ErrorType.IO_ERROR, e).getErrorResponse());
        }
    }

    /** Streams the database's committed entries to the caller until the stream is closed. */
    @Override
    public void streamDatabaseChanges(DBREPLICATION$StreamDatabaseChangesRequest request, RpcCall rpcCall) {
        try {
            // The lookup only checks that the database exists. Without an LSN in the request, the
            // stream starts at LogSequenceNumber.NONE. On success no response is sent here,
            // because the call itself is handed to the subscription manager.
            database(request.getDatabaseName());
            subscriptions.subscribe(request.getStreamId(), request.getDatabaseName(),
                    request.hasLsn() ? new LogSequenceNumber(request.getLsn()) : LogSequenceNumber.NONE, rpcCall);
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        }
    }

    @Override
    public void closeDatabaseStream(DBREPLICATION$CloseDatabaseStreamRequest request, RpcCall rpcCall) {
        try {
            // No database lookup is needed to close a stream; errors from the manager are sent
            // back as error responses.
            subscriptions.unsubscribe(request.getStreamId());
            rpcCall.sendResponse(DBREPLICATION$CloseDatabaseStreamResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            rpcCall.sendErrorResponse(e.getErrorResponse());
        }
    }
}
