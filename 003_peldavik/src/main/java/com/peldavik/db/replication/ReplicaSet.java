/*
 * Holds the replica members of a database as an immutable ordered list of device ids, plus a
 * version. It is built either from a collection or from its protobuf form, where each UUID string
 * becomes a DeviceId through the request factory. toProto writes the ids back as UUID strings
 * together with the version. Equality and hashing cover both the members, in order, and the
 * version.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBDATAMODEL$ReplicaSet;
import com.peldavik.proto.DBDATAMODEL$ReplicaSet$Builder;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaRequestFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The replicas of a replicated database: their device ids, in order, and the version of the set,
 * which grows with every change.
 */
public class ReplicaSet {
    private final List<DeviceId> members;
    private final long version;

    public ReplicaSet(Collection<DeviceId> members, long version) {
        // The members are copied into a new list before wrapping, so later changes to the passed
        // collection do not show through.
        this.members = Collections.unmodifiableList(new ArrayList<>(members));
        this.version = version;
    }

    public ReplicaSet(DBDATAMODEL$ReplicaSet proto, ReplicaRequestFactory requestFactory) {
        List<DeviceId> list = new ArrayList<>();
        // The proto order is kept, so toProto reproduces the same UUID sequence.
        for (String uuid : proto.getReplicaUuidsList()) {
            list.add(requestFactory.createRequest(uuid));
        }
        this.members = Collections.unmodifiableList(list);
        this.version = proto.getVersion();
    }

    public DBDATAMODEL$ReplicaSet toProto() {
        DBDATAMODEL$ReplicaSet$Builder b = DBDATAMODEL$ReplicaSet.newBuilder().setVersion(version);
        for (DeviceId id : members) {
            b.addReplicaUuids(id.getId());
        }
        return b.build();
    }

    public List<DeviceId> getMembers() {
        return members;
    }

    public List<DeviceId> getDeviceIds() {
        return members;
    }

    public long getVersion() {
        return version;
    }

    public int size() {
        return members.size();
    }

    public boolean contains(DeviceId id) {
        return members.contains(id);
    }

    /**
     * Matches a numeric device id by its decimal string; for example, 42 matches a member whose id
     * string is "42".
     */
    public boolean containsReplica(long deviceId) {
        for (DeviceId id : members) {
            if (id.getId().equals(Long.toString(deviceId))) {
                return true;
            }
        }
        return false;
    }

    public boolean containsReplica(String uuid) {
        for (DeviceId id : members) {
            if (id.getId().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Two sets with the same members in a different order, or at different versions, are not
        // equal.
        return o instanceof ReplicaSet && ((ReplicaSet) o).version == version
                && ((ReplicaSet) o).members.equals(members);
    }

    @Override
    public int hashCode() {
        return members.hashCode() * 31 + Long.hashCode(version);
    }

    @Override
    public String toString() {
        return members + " v=" + version;
    }
}
