/*
 * Takes the engine's snapshot on the flease thread and completes the waiting future with it. On
 * failure it completes the future with an empty sorted map, which releases a waiting snapshot call
 * instead of leaving it blocked.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.ResultFuture;

import java.util.Collections;

class SnapshotTask extends StageTask {
    final ResultFuture result;
    final FleaseStageHandle stage;

    SnapshotTask(FleaseStageHandle dirtyState, ResultFuture result) {
        super(dirtyState.stageId, dirtyState.owner);
        this.stage = dirtyState;
        this.result = result;
    }

    @Override
    void apply(StageRunner stage) {
        result.complete(stage.getEngine().snapshot());
    }

    @Override
    void onFailure() {
        super.onFailure();
        result.complete(Collections.emptySortedMap());
    }
}
