/*
 * Delivers one message to the stage on the flease thread together with its renew flag, which the
 * handle fills from fromLeaseHolder. It then completes the caller's callback with null.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;

class MessageReceiveTask extends StageTask {
    final ByteString payload;
    final boolean renew;
    final Callback done;
    final FleaseStageHandle stage;

    MessageReceiveTask(FleaseStageHandle stage, ByteString payload, boolean renew, Callback done) {
        super(stage.stageId, stage.owner);
        this.stage = stage;
        this.payload = payload;
        this.renew = renew;
        this.done = done;
    }

    @Override
    public void apply(StageRunner stage) {
        stage.receive(payload, renew);
        done.complete(null);
    }
}
