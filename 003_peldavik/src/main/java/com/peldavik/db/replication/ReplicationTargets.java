/*
 * Wraps the device ids a log batch is sent to in an immutable list copied from the given
 * collection. Equality, hashing and the string form all come from that list, so two target sets
 * with the same ids in a different order are not equal.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.DeviceId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The backup replicas a log batch is sent to. */
public class ReplicationTargets {
    private final List<DeviceId> targets;

    public ReplicationTargets(Collection<DeviceId> targets) {
        this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
    }

    public List<DeviceId> getTargets() {
        return targets;
    }

    public int size() {
        return targets.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReplicationTargets && ((ReplicationTargets) o).targets.equals(targets);
    }

    @Override
    public int hashCode() {
        return targets.hashCode();
    }

    @Override
    public String toString() {
        return targets.toString();
    }
}
