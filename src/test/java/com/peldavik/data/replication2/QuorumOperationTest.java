/*
 * Drives QuorumOperation by feeding it replica answers directly. write() builds the operation,
 * taking the acks needed from PrimaryReplicaHandler.quorumSize(3). Each test sends the primary's
 * answer through newPrimaryCallback and each backup's through getCallback. It then reads what the
 * Outcome handler recorded, both after some of the answers and after all of them.
 */
package com.peldavik.data.replication2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import org.junit.jupiter.api.Test;

/**
 * A replicated write on three data services, as QuorumReplicator.sendUpdate builds it: the primary
 * (local) and two backups, a quorum of two, every answer awaited. One stopped backup is survived.
 */
class QuorumOperationTest {
    static final ConfigHelper local = new ConfigHelper(1, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
    static final ConfigHelper b1 = new ConfigHelper(2, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
    static final ConfigHelper b2 = new ConfigHelper(3, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
    /**
     * One shared refusal, used as the failure of every stopped backup.
     */
    static final RPC$RPCHeader$ErrorResponse down = RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR, "connection refused");

    /**
     * Records what reaches the client: deliver keeps the forwarded response and onFailure keeps
     * the collected quorum error. deliverError does nothing, so an error delivered that way leaves
     * both fields null.
     */
    static class Outcome extends QuorumResponseHandler<Object> {
        Object result;
        QuorumError failure;

        @Override
        public void deliver(Object response, OperationContext ctx) {
            result = response;
        }

        @Override
        public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        }

        @Override
        public void onFailure(QuorumError errors, OperationContext ctx) {
            failure = errors;
        }
    }

    /**
     * localResultMapper(local) makes the primary's response the result, which is why the client
     * gets "written" rather than a backup's "b1".
     */
    static QuorumOperation write(Outcome outcome) {
        return new ReplicatedFileBuilder().setFileId("v:1").setLocalId(local).setReplicaCount(3)
                .setAcksNeeded(PrimaryReplicaHandler.quorumSize(3)).setResponseHandler(outcome)
                .setRetryOnFailure(true).setResultMapper(QuorumOperation.localResultMapper(local)).build();
    }

    @Test
    void oneStoppedBackupIsSurvivedTwoAreNot() {
        Outcome ok = new Outcome();
        QuorumOperation op = write(ok);
        op.newPrimaryCallback().send("written", OperationContext.create());
        op.getCallback(b1).succeed("b1");
        // Two of three answers already meet the quorum of two, yet nothing is delivered before b2
        // answers.
        assertNull(ok.result, "waits for every replica's answer");
        op.getCallback(b2).fail(down);
        assertEquals("written", ok.result, "the client gets the primary's answer");

        Outcome lost = new Outcome();
        op = write(lost);
        op.newPrimaryCallback().send("written", OperationContext.create());
        // With both backups failed, only the primary has acknowledged, one short of two. The
        // failure comes back as STORAGE_ERROR even though each backup reported IO_ERROR.
        op.getCallback(b1).fail(down);
        op.getCallback(b2).fail(down);
        assertNull(lost.result);
        assertEquals(RPC$ErrorType.STORAGE_ERROR, lost.failure.getErrorResponse().getErrorType(), "no quorum");
    }

    @Test
    void localFailureFailsTheWrite() {
        Outcome outcome = new Outcome();
        QuorumOperation op = write(outcome);
        // Backups answer first here; their two successes alone would meet the quorum of two.
        op.getCallback(b1).succeed("b1");
        op.getCallback(b2).succeed("b2");
        assertNull(outcome.result, "the primary's own answer is awaited");
        op.newPrimaryCallback().sendError(RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR, "disk"), OperationContext.create());
        assertNull(outcome.result);
        // A failed primary fails the write despite two backup acks, and the failure carries the
        // POSIX errno EIO.
        assertEquals(RPC$POSIXErrno.POSIX_ERROR_EIO, outcome.failure.getErrorResponse().getPosixErrno());
    }
}
