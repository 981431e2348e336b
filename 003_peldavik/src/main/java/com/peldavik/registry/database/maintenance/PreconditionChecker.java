package com.peldavik.registry.database.maintenance;

import com.peldavik.core.model.TaskEntity;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

/**
 * What must hold before a queued task may be scheduled: every volume it is restricted to still
 * exists.
 */
final class PreconditionChecker {
    private PreconditionChecker() {
    }

    /**
     * @throws ErrorResponseException ENTITY_NOT_FOUND naming the first volume that no longer
     *     exists.
     */
    static void check(TaskEntity task, DatabaseTransaction tx) throws ErrorResponseException {
        for (Object volumeUuid : task.getRestrictToVolumesList()) {
            if (tx.getVolume((String) volumeUuid) == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Volume %s of task %s does not exist", volumeUuid, task.getKey());
            }
        }
    }
}
