/*
 * Folds the write responses gathered by a quorum operation into one FileSizeUpdateTracker;
 * sendTruncateShrink in QuorumReplicator uses it as its result mapper.
 */
package com.peldavik.data.ec;

import com.peldavik.data.replication2.ResultMapper;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

class WriteResponseCollector implements ResultMapper {
    final QuorumReplicator owner;

    WriteResponseCollector(QuorumReplicator owner) {
        this.owner = owner;
    }

    @Override
    public FileSizeUpdateTracker map(ArrayMap results) {

        final FileSizeUpdateTracker result = new FileSizeUpdateTracker(results.size());
        for (Object entry : results.valueCollection()) {
            // Slots without a response are null and are skipped; the tracker is still sized from
            // results.size(), which counts them.
            if (entry == null) {
                continue;
            }
            final GlobalTypes$OSDWriteResponse write = (GlobalTypes$OSDWriteResponse) entry;
            result.offerFileSizeUpdate(write);
        }

        return result;
    }
}
