package com.peldavik.registry;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.LocalReplica;

import java.io.File;

/**
 * A place the {@link PrimaryHealthMonitor} can read the mail configuration and the superusers
 * from while no primary registry is reachable: a registry database replica stored on this
 * machine, which it opens read-only.
 */
public interface MailConfigSource {
    /**
     * Opens the replica. The caller shuts it down when done.
     *
     * @throws ErrorResponseException when the replica cannot be opened.
     */
    LocalReplica openReplica() throws ErrorResponseException;

    /** The directory holding the files of the opened replica's database. */
    static File getReplicaConfig(LocalReplica replica) {
        return replica.getDevice() == null ? null : replica.getDevice().getStorage();
    }
}
