/*
 * Describes one storage device: its endpoint, reference, addresses, status and availability, byte
 * counters, tags, hardware type and failure domains ordered by type number. Apart from usedBytes,
 * which addUsedBytes changes, the fields are final once built, usually by DeviceBuilder.
 * Predicates derive online, active and leaving states from status and availability, and free space
 * from capacity minus used and reserved bytes. Equality and hashing use the device reference
 * alone, while compareTo ranks by availability, then status.
 */
package com.peldavik.common.devices;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.util.DurationFormat;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DeviceInfo implements Comparable {

    /**
     * Name given to a failure domain that is not known. DeviceIndex skips domains with this name.
     */
    public final static String NONE = "none";
    /**
     * Marks a volume reference count that was never set.
     */
    final static long UNKNOWN = Long.MIN_VALUE;

    private final ServiceUuid endpoint;
    private final ConfigHelper deviceRef;
    private final DIRDATAMODEL$StorageDevice$Status status;
    private final boolean available;
    private final long capacity;
    private long usedBytes;
    private final long reservedBytes;
    private final long volumeRefCount;
    private final Set<String> tags;
    private final List<InetAddress> addresses;
    
    private final List<DIRREGISTRY$FailureDomainInfo> failureDomains;
    private final DIRREGISTRY$DeviceHardwareType hardwareType;
    
    public static DeviceBuilder builder() {
        return new DeviceBuilder();
    }

    DeviceInfo(ServiceUuid endpoint, ConfigHelper deviceRef,
            List<InetAddress> addresses, DIRDATAMODEL$StorageDevice$Status status, 
            Collection<String> tags, boolean available, long capacity, long usedBytes, 
            long reservedBytes, long volumeRefCount, List<DIRREGISTRY$FailureDomainInfo> failureDomains,
            DIRREGISTRY$DeviceHardwareType hardwareType) {
        // Checked only when assertions are enabled.
        assert areDomainsOrdered(failureDomains): "Invalid failure domain infos: " + failureDomains;
        this.endpoint = endpoint;
        this.deviceRef = deviceRef;
        this.addresses = addresses;
        this.status = status;
        if (tags == null) {
            this.tags = Collections.emptySet();
        } else {
            // Tags are copied into a set, which drops duplicates. Addresses and failureDomains are
            // kept as passed.
            this.tags = Sets.newHashSet(tags);
        }
        this.available = available;
        // A zero or negative capacity is stored as 0, which hasCapacity reports as false.
        this.capacity = capacity > 0 ? capacity : 0;
        this.usedBytes = usedBytes;
        this.reservedBytes = reservedBytes;
        this.volumeRefCount = volumeRefCount;
        this.failureDomains = failureDomains;
        this.hardwareType = hardwareType;
    }

    /**
     * Takes usedBytes before capacity, the reverse of the package constructor, and the call below
     * swaps them back. Reserved bytes start at 0, and the volume count and hardware type start
     * unknown.
     */
    public DeviceInfo(ServiceUuid endpoint, ConfigHelper ref, List<InetAddress> addresses, DIRDATAMODEL$StorageDevice$Status status,
            Collection<String> tags, boolean available, long usedBytes, long capacity,
            List<DIRREGISTRY$FailureDomainInfo> failureDomains) {
        this(endpoint, ref, addresses, status, tags, available, capacity, usedBytes, 0, UNKNOWN, failureDomains,
                DIRREGISTRY$DeviceHardwareType.UNKNOWN);
    }

    /**
     * The only field changed after construction. A negative amount lowers the used bytes.
     */
    public void addUsedBytes(long numBytes) {
        usedBytes += numBytes;
    }

    /**
     * Returns the device endpoint.
     */
    public ServiceUuid getEndpoint() {
        return endpoint;
    }

    public ConfigHelper getDeviceRef() {
        return deviceRef;
    }

    public boolean isAvailable() {
        return available;
    }
    
    public boolean hasCapacity() {
        return capacity > 0;
    }

    public InetAddress getPrimaryAddress() {
        // Returns the first address, or null when there are none.
        return addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
    }

    public boolean hasAddress(InetAddress address) {
        return address != null && addresses != null && addresses.contains(address);
    }

    /**
     * Returns true if the device is available and online.
     */
    public boolean isOnline() {
        return available && status == DIRDATAMODEL$StorageDevice$Status.ONLINE;
    }

    /**
     * Returns true if the device is available and online or draining.
     */
    public boolean isActive() {
        return available && (status == DIRDATAMODEL$StorageDevice$Status.ONLINE ||
                             status == DIRDATAMODEL$StorageDevice$Status.DRAIN);
    }

    /**
     * Returns true if this device currently has the given amount of free space
     * (capacity minus used bytes minus reserved bytes).
     */
    public boolean hasFreeSpace(long numBytes) {
        return getFreeBytes() >= numBytes;
    }

    /**
     * Returns true if the device is in drain, regeneration or already decommissioned.
     */
    public boolean isLeaving() {
        return status == DIRDATAMODEL$StorageDevice$Status.DRAIN ||
               status == DIRDATAMODEL$StorageDevice$Status.REGENERATE ||
               status == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED;
    }

    public boolean isRegenerateOrDecommissioned() {
        return status == DIRDATAMODEL$StorageDevice$Status.REGENERATE ||
                status == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED;
    }
    
    public boolean isDecommissioned() {
        return status == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED;
    }
    
    public Collection<String> getTags() {
        return tags;
    }
    
    public boolean hasAnyTag(Iterable<String> c) {
        // Returns true at the first given tag the device has. A device without tags returns false
        // without reading the argument.
        if (tags.isEmpty()) {
            return false;
        } else {
            for (String tag : c) {
                if (tags.contains(tag)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public long getCapacity() {
        return capacity;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getFreeBytes() {
        // Can go negative. For example, capacity 100, used 70 and reserved 40 gives -10, so
        // hasFreeSpace(0) is then false.
        return capacity - (usedBytes + reservedBytes);
    }

    public long getReservedBytes() {
        return reservedBytes;
    }
    
    public double getUsageRatio() {
        // With assertions off and capacity 0, the division gives NaN for zero used bytes and
        // Infinity otherwise.
        assert capacity > 0;
        return Long.valueOf(usedBytes).doubleValue() / Long.valueOf(capacity).doubleValue();
    }

    public long getVolumeRefCount() {
        // Callers must only ask when the count was set, for example through
        // DeviceBuilder.setVolumeRefCount.
        assert volumeRefCount != UNKNOWN : "Unknown volume reference count: " + this;
        return volumeRefCount;
    }
    
    public DIRDATAMODEL$StorageDevice$Status getDeviceStatus() {
        return status;
    }

    public List<DIRREGISTRY$FailureDomainInfo> getFailureDomains() {
        return failureDomains;
    }

    /**
     * Returns the failure domain information for the given domain type,
     * or null if not known.
     */
    public DIRREGISTRY$FailureDomainInfo getFailureDomain(GLOBALCONFIGURATION$FailureDomainType domainType) {
        // Linear scan returning the first entry of the type; the ordering rule allows at most one
        // per type.
        for (DIRREGISTRY$FailureDomainInfo info : failureDomains) {
            if (info.getDomainType() == domainType) {
                return info;
            }
        }
        return null;
    }

    public DIRREGISTRY$DeviceHardwareType getHardwareType() {
        return hardwareType;
    }
    
    @Override
    public String toString() {
        // Reads status.name(), so this needs a non-null status. A null or empty address list
        // prints UNRESOLVABLE ENDPOINT.
        return deviceRef.toString() +
                " (" + (available ? "available" : "not available") +
                ", mode: " + status.name() +
                ", free: " + DurationFormat.formatBytes(getFreeBytes()) +
                (volumeRefCount == UNKNOWN ? "" : ", volumes: " + volumeRefCount) +
                ", hardware-type: " + hardwareType +
                (tags.isEmpty() ? "" : ", tags: " + Arrays.toString(tags.toArray())) +
                (endpoint == null || Strings.isNullOrEmpty(endpoint.toString()) ?
                        "" : ", @" + endpoint.toString()) +
                (addresses == null || addresses.isEmpty() ?
                        " UNRESOLVABLE ENDPOINT" : " on " + Arrays.toString(addresses.toArray())) +
                (failureDomains.isEmpty() ? "" : ", FDs " + Arrays.toString(failureDomains.toArray())) + ")";
    }

    @Override
    public int hashCode() {
        // Hash and equality use the device reference alone, so devices differing only in status or
        // counters are equal.
        return deviceRef.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            return deviceRef.equals(((DeviceInfo) obj).deviceRef);
        } else {
            return false;
        }
    }
    
    public int compareStatus(DeviceInfo other) {
        // Unavailable sorts before available, and among equal availability a higher status rank
        // sorts later. Example: an available DRAIN device compared against an unavailable ONLINE
        // one returns a positive value, because availability is decided first.
        if (this.available != other.available) {
            return Boolean.compare(available, other.available);
        } else {
            return Integer.compare(statusRank(status), statusRank(other.status));
        }
    }

    private static int statusRank(DIRDATAMODEL$StorageDevice$Status status) {
        // REGENERATE and DECOMMISSIONED share the lowest rank. Any other status not listed throws
        // UnsupportedOperationException.
        switch (status) {
        case ONLINE:
            return 2;
        case DRAIN:
            return 1;
        case OFFLINE:
            return 0;
        case REGENERATE:
            return -1;
        case DECOMMISSIONED:
            return -1;
        default:
            throw new UnsupportedOperationException();
        }
    }
    
    private static boolean areDomainsOrdered(List<DIRREGISTRY$FailureDomainInfo> infos) {
        // Starts at -1 so that a first entry numbered 0 or more passes. Each following number must
        // be strictly larger, so numbers 0 then 2 pass and 2 then 2 fail. An empty list passes.
        int lastNumber = -1;
        for (DIRREGISTRY$FailureDomainInfo info : infos) {
            if (info.getDomainType().getNumber() <= lastNumber) {
                return false;
            }
            lastNumber = info.getDomainType().getNumber();
        }
        return true;
    }

    @Override
    public int compareTo(Object t) {
        // Casts its argument, so a non-DeviceInfo throws ClassCastException. Distinct devices with
        // the same availability and status compare as 0.
        return compareStatus((DeviceInfo) t);
    }
}
