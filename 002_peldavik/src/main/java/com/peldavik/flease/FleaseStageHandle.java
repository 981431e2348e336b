/*
 * Gives code outside the flease thread a handle on one registered stage, identified by its host
 * and its stage id. The queue methods wrap each request in a task and put it on the host's queue,
 * so the work runs later on the host's processing thread. snapshot also blocks until its task has
 * completed. The other methods look the stage up in the host at call time and act on it directly
 * in the caller's thread. Once the stage has been unregistered, they return null or do nothing.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ResultFuture;

import java.util.List;
import java.util.SortedMap;

/**
 * Interface to the outside from within a FleaseThread.
 */
class FleaseStageHandle implements FleaseStage {
    /**
     * Host that owns the stage; every stage lookup and every enqueued task goes through it, and
     * each task is built from this field and stageId.
     */
    final FleaseHost owner;
    /**
     * Key under which the host registered the stage, as returned by getId and passed to every task
     * built by this handle.
     */
    final String stageId;

    FleaseStageHandle(FleaseHost owner, String stageId) {
        this.owner = owner;
        this.stageId = stageId;
    }

    @Override
    public String getId() {
        return stageId;
    }

    @Override
    public AcceptResult acceptMessage(ByteString message) {
        // The stage is looked up on every call rather than cached, so a handle whose stage was
        // unregistered returns null instead of reaching a stopped runner.
        StageRunner stage = owner.getStage(stageId);
        if (stage == null) {
            return null;
        }
        // The current time is read once on the caller's thread and handed to the engine together
        // with the message.
        long now = Clock.now();

        return stage.getEngine().accept(stage, message, now);
    }

    @Override
    public void queueAcceptMessages(ByteString lockCookie,
            List messages) {
        assert messages != null;
        owner.enqueue(new PrepareTask(this, lockCookie, messages));
    }

    @Override
    public void queueLeaseMessages(ByteString lockCookie,
            List messages) {
        assert messages != null;
        owner.enqueue(new MessageBatchTask(this, lockCookie, messages));
    }

    @Override
    public void queueMessage(ByteString message, boolean fromLeaseHolder,
            Callback done) {
        owner.enqueue(new MessageReceiveTask(this, message, fromLeaseHolder,
                done));
    }

    @Override
    public void queueModeChange(boolean newEnableState, Callback done) {
        owner.enqueue(new ModeChangeTask(this, newEnableState, done));
    }

    @Override
    public void queueTask(FleaseMessage outdatedVersion) {
        owner.enqueue(new ReturnTask(this, outdatedVersion));
    }

    @Override
    public SortedMap snapshot() throws InterruptedException {
        // Completed once the snapshot task is processed by the flease thread.
        ResultFuture snapshot = ResultFuture.create();

        SnapshotTask snapshotTask = new SnapshotTask(this, snapshot);
        owner.enqueue(snapshotTask);

        try {
            // Lets the InterruptedException handler below compile.
            if (false) {
                throw (InterruptedException) null;
            }
            // await returns once SnapshotTask completes the future, either with the engine's
            // snapshot or, on failure, with an empty sorted map.
            return (SortedMap) snapshot.await();
        } catch (InterruptedException thr) {
            // Restores the interrupt flag before rethrowing so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw thr;
        } catch (Throwable thr) {
            // Any other failure from the wait is wrapped in an unchecked exception, since the
            // method only declares InterruptedException.
            throw new IllegalStateException(thr);
        }
    }

    @Override
    public String getValue(ByteString cellId) {
        StageRunner stage = owner.getStage(stageId);
        if (stage != null) {
            return stage.getValue(cellId);
        } else {
            return null;
        }
    }

    @Override
    public void forwardMessage(ByteString message) {
        StageRunner stage = owner.getStage(stageId);
        if (stage != null) {
            stage.getEngine().forwardMessage(message);
        }
    }

    @Override
    public void clearState() {
        StageRunner stage = owner.getStage(stageId);
        if (stage != null) {
            stage.getEngine().clearState();
        }
    }
}
