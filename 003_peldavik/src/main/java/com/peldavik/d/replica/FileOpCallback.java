/*
 * Finishes one file operation of a FileRebalancer session. On a result, the values are copied into
 * the session's outcome and the completion callback succeeds with that outcome. On an RPC error,
 * the completion callback fails directly and the outcome is left untouched.
 */
package com.peldavik.d.replica;

import com.google.common.base.Strings;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FileOpCallback extends ResultHandler<FileOpResult, RPC$RPCHeader$ErrorResponse> {

    final FileRebalancer session;

    FileOpCallback(FileRebalancer session) {
        this.session = session;
    }

    @Override
    public void onResult(FileOpResult result) {
        if (result.getResultCode() == PlacementError.REPLICA_SET_POLICY_MISMATCH) {
            // On a replica set policy mismatch, the session is told that the listed devices were
            // cleared by the full file size before the outcome is filled in.
            session.notifyDevicesCleared(result.getDevices(), session.file.getFileSize());
        }
        session.outcome.resultCode = result.getResultCode();
        // Example: a 4096-byte file with an abort code, 0 cleared bytes and no details records
        // 4096. The same result with details present keeps 0.
        if (FileRebalancer.abortErrors.contains(result.getResultCode()) && (result.getClearedDiskSpace() == 0)
                &&  Strings.isNullOrEmpty(result.getDetails())) {
            // No freed space reported: assume the whole file was freed
            session.outcome.clearedDiskSpace = session.file.getFileSize();
        } else {
            session.outcome.clearedDiskSpace = result.getClearedDiskSpace();
        }
        session.outcome.details = result.getDetails();

        session.outcome.bytesRead = result.getBytesRead();
        session.outcome.bytesWritten = result.getBytesWritten();
        session.outcome.objectsMoved = result.getObjectsMoved();
        session.outcome.durationMs = result.getDurationMs();
        session.completionCallback.succeed(session.outcome);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        session.completionCallback.fail(error);
    }
}
