package com.peldavik.metadata.attributes.mirroring;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.mirror.VolumeMirror;
import com.peldavik.mirror.subscription.LogEntrySender;
import com.peldavik.mirror.subscription.ReplicationSource;
import com.peldavik.mirror.subscription.StreamRegistry;
import com.peldavik.mirror.subscription.SubscriptionAction;
import com.peldavik.mirror.subscription.SubscriptionListener;

import java.util.List;

/** Runs the mirroring of the mirrored volumes of a device: their connections to the sources. */
public interface MirrorManager {

    /** The connection the mirrors of this manager use. */
    MirrorHandle getHandle();

    /**
     * Subscribes to the source's changes: its checkpoint is pulled and given to the preprocessor,
     * then its log entries to the replayer; listener hears of the subscription's state.
     */
    void start(ReplicationSource source, LogEntrySender replayer, SubscriptionAction preprocessor,
            StreamRegistry scheduler, List<Long> replicaDeviceIds, ResultHandler handler,
            SubscriptionListener listener) throws ErrorResponseException;

    /** The volume's mirroring starts. */
    void register(VolumeMirror mirror);

    /** The volume's mirroring stops. */
    void unregister(VolumeMirror mirror);

    /** Closes the connection; force: even with changes not yet replayed. */
    void close(boolean force) throws ErrorResponseException;
}
