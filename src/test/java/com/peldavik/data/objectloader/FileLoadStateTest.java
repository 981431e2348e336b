/*
 * One FileLoadState is attached two load requests for object 1, version 1 and then version 2.
 * After each, it tracks a PendingObjectLoad with the single source "replica" and the same version.
 * The version 2 load must still be unfinished, while the state reports itself closed for the
 * version 1 load.
 */
package com.peldavik.data.objectloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** A load of a newer version of an object whose older version is being read gets its own read. */
class FileLoadStateTest {
    @Test
    void newerVersionIsReadAgain() {
        FileLoadState state = new FileLoadState(null);
        state.attach(new ObjectLoadRequest(state, new ObjectVersionRef[] {new ObjectVersionRef(1, 1)},
                ReplicationMode.DEFAULT, 0, null, null));
        // The last argument, 1, matches the version in the first request; the newer load below
        // passes 2.
        PendingObjectLoad older = new PendingObjectLoad(state, ReplicationMode.DEFAULT, 1,
                new ArrayDeque<>(Collections.singleton("replica")), 1);
        state.track(older);
        state.attach(new ObjectLoadRequest(state, new ObjectVersionRef[] {new ObjectVersionRef(1, 2)},
                ReplicationMode.DEFAULT, 0, null, null));
        PendingObjectLoad newer = new PendingObjectLoad(state, ReplicationMode.DEFAULT, 1,
                new ArrayDeque<>(Collections.singleton("replica")), 2);
        state.track(newer);

        assertFalse(newer.isFinished(), "the version 2 load is read");
        assertTrue(state.isClosedFor(older), "the end of the version 1 read answers nothing");
    }
}
