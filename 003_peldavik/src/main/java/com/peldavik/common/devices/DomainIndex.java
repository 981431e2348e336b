/*
 * Groups the ids of an index's devices by the name of their failure domain of one type, and
 * returns the devices in any of several domains as a DeviceSelection of that index.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** The devices of a {@link DeviceIndex} by the name of their failure domain of one type. */
class DomainIndex {
    private final DeviceIndex owner;
    private final GLOBALCONFIGURATION$FailureDomainType type;
    private final Map<String, SortedSet<Long>> devicesByDomain = new HashMap<>();

    DomainIndex(DeviceIndex owner, GLOBALCONFIGURATION$FailureDomainType type) {
        this.owner = owner;
        this.type = type;
    }

    void addDevice(String domainName, DeviceInfo device) {
        // Each domain's set holds a device added twice only once and keeps its ids in ascending
        // order.
        devicesByDomain.computeIfAbsent(domainName, name -> new TreeSet<>()).add(device.getDeviceRef().getDeviceId());
    }

    /** The devices in any of the named domains. */
    DeviceSelection findMatching(Set<String> domainNames) {
        // Example: rack1 holds {3, 7} and rack2 holds {5}; asking for rack1 and rack9 gives {3,
        // 7}, since unknown names add nothing, and an empty result is the shared NONE.
        SortedSet<Long> ids = new TreeSet<>();
        for (String name : domainNames) {
            SortedSet<Long> domain = devicesByDomain.get(name);
            if (domain != null) {
                ids.addAll(domain);
            }
        }
        return ids.isEmpty() ? DeviceSelection.NONE : new DeviceSelection(owner, ids);
    }

    @Override
    public String toString() {
        return type + " " + devicesByDomain.keySet();
    }
}
