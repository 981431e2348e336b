/*
 * Sets a stage's enabled state on the flease thread, then completes the caller's callback with
 * null, so the caller learns when the change has been applied.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.Callback;

class ModeChangeTask extends StageTask {

    final boolean enable;
    final Callback done;
    final FleaseStageHandle stage;

    ModeChangeTask(FleaseStageHandle stage, boolean enable, Callback done) {
        super(stage.stageId, stage.owner);
        this.stage = stage;
        this.enable = enable;
        this.done = done;
    }

    @Override
    public void apply(StageRunner stage) {
        stage.setEnabled(enable);
        done.complete(null);
    }
}
