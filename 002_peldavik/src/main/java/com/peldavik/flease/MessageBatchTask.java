/*
 * Carries a cookie and a list of messages from FleaseStageHandle.queueLeaseMessages to the stage.
 * The stage receives both in a single deliverMessages call when the flease thread runs the task.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.List;

class MessageBatchTask extends StageTask {

    final ByteString payload;
    final List messages;
    final FleaseStageHandle stage;

    MessageBatchTask(FleaseStageHandle stage, ByteString payload,
            List messages) {
        super(stage.stageId, stage.owner);
        this.stage = stage;
        this.payload = payload;
        this.messages = messages;
    }

    @Override
    public void apply(StageRunner stage) {
        stage.deliverMessages(payload, messages);
    }
}
