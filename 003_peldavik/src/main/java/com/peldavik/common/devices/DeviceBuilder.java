/*
 * Collects the fields of a DeviceInfo through chained setters and builds it once an endpoint and a
 * device reference are set. Setting an endpoint also records a MACHINE failure domain named after
 * that endpoint. Failure domains are kept as a list ordered by domain type number.
 * mergeFailureDomains combines them, and a later entry of the same type replaces an earlier one.
 * Two factories preset an ONLINE, available device, and createOnline also sets the default
 * capacity.
 */
package com.peldavik.common.devices;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceBuilder {

    private static final DIRTYPES$ServiceOrDeviceType DEFAULT_TYPE = DIRTYPES$ServiceOrDeviceType.DATA_DEVICE; 
    private static final long DEFAULT_CAPACITY = 1024L * 1024L * 1024L * 1024L; // 1TB
    
    private ServiceUuid endpoint;
    private ConfigHelper deviceRef;
    private List<InetAddress> addresses;
    private DIRDATAMODEL$StorageDevice$Status status;
    private List<String> tags;
    private boolean available;
    private long capacity;
    private long usedBytes;
    private long reservedBytes;
    /**
     * Starts unknown, so DeviceInfo.toString omits the count and getVolumeRefCount asserts it was
     * set.
     */
    private long volumeRefCount = DeviceInfo.UNKNOWN;
    
    private List<DIRREGISTRY$FailureDomainInfo> failureDomains;
    private DIRREGISTRY$DeviceHardwareType hardwareType;

    /**
     * Package-private, so callers go through DeviceInfo.builder() or the factories. Without
     * further setters the built device has UNKNOWN hardware, no failure domains, capacity 0 and a
     * null status.
     */
    DeviceBuilder() {
        hardwareType = DIRREGISTRY$DeviceHardwareType.UNKNOWN;
        failureDomains = Collections.emptyList();
    }
    
    public DeviceBuilder setEndpoint(String endpoint) {
        // Rejects null and empty strings with IllegalArgumentException. An empty ServiceUuid can
        // still arrive through the other overload.
        checkArgument(!Strings.isNullOrEmpty(endpoint));
        return setEndpoint(new ServiceUuid(endpoint));
    }

    public DeviceBuilder setEndpoint(ServiceUuid endpoint) {
        this.endpoint = endpoint;
        // The new MACHINE entry is passed as the first list, so a MACHINE domain already present
        // wins over it. An empty endpoint gets the name NONE, which DeviceIndex skips when
        // indexing.
        this.failureDomains = mergeFailureDomains(
                Collections.singletonList(DIRREGISTRY$FailureDomainInfo.newBuilder()
                    .setDomainType(GLOBALCONFIGURATION$FailureDomainType.MACHINE)
                    .setName(endpoint.isEmpty() ? DeviceInfo.NONE : endpoint.toString()).build()),
                 this.failureDomains);
        return this;
    }
    
    public DeviceBuilder setDeviceId(long deviceId) {
        // Always uses DATA_DEVICE as the type.
        return setDevice(deviceId, DEFAULT_TYPE);
    }
    
    public DeviceBuilder setDevice(long id, DIRTYPES$ServiceOrDeviceType type) {
        checkArgument(id > 0);
        return setDeviceRef(new ConfigHelper(id, type));
    }
    
    public DeviceBuilder setDeviceRef(ConfigHelper ref) {
        // Checked again here because references passed in directly bypass setDevice.
        checkArgument(ref.getDeviceId() > 0);
        this.deviceRef = ref;
        return this;
    }

    public DeviceBuilder setCapacity(long bytes) {
        this.capacity = bytes;
        return this;
    }

    public DeviceBuilder setUsedBytes(long bytes) {
        this.usedBytes = bytes;
        return this;
    }

    public DeviceBuilder setReservedBytes(long bytes) {
        this.reservedBytes = bytes;
        return this;
    }
    
    public DeviceBuilder setVolumeRefCount(long count) {
        // Long.MIN_VALUE is reserved to mean unknown, so passing it throws
        // IllegalArgumentException.
        checkArgument(count != DeviceInfo.UNKNOWN);
        this.volumeRefCount = count;
        return this;
    }

    public DeviceBuilder setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    public DeviceBuilder setStatus(DIRDATAMODEL$StorageDevice$Status status) {
        checkArgument(status != null);
        this.status = status;
        return this;
    }
    
    public DeviceBuilder setTags(List<String> tags) {
        checkArgument(tags != null);
        this.tags = tags;
        return this;
    }
    
    public DeviceBuilder addFailureDomains(List<DIRREGISTRY$FailureDomainInfo> domains) {
        checkArgument(domains != null);
        // Existing domains are the first list, so an added domain replaces an existing one of the
        // same type. If nothing was set before, the given list itself is kept until build copies
        // it.
        this.failureDomains = mergeFailureDomains(this.failureDomains, domains);
        return this;
    }

    public DeviceBuilder clearFailureDomains() {
        this.failureDomains = Collections.emptyList();
        return this;
    }

    public DeviceBuilder setHardwareType(DIRREGISTRY$DeviceHardwareType hardwareType) {
        checkArgument(hardwareType != null);
        this.hardwareType = hardwareType;
        return this;
    }
    
    public DeviceBuilder setAddresses(List<InetAddress> addresses) {
        this.addresses = addresses;
        return this;
    }

    public DeviceInfo build() {
        // Only the endpoint and the device reference are required. The failure domain list is
        // copied, so later builder calls cannot change the built device.
        checkArgument(endpoint != null);
        checkArgument(deviceRef != null);
        
        return new DeviceInfo(endpoint, deviceRef, addresses, status,
                tags, available, capacity, usedBytes, reservedBytes, volumeRefCount,
                new ArrayList<>(failureDomains), hardwareType);
    }
    
    public static DeviceBuilder createOnline(String endpoint, long deviceId) {
        return new DeviceBuilder()
                .setEndpoint(endpoint)
                .setDeviceId(deviceId)
                .setStatus(DIRDATAMODEL$StorageDevice$Status.ONLINE)
                .setAvailable(true)
                .setCapacity(DEFAULT_CAPACITY);
    }
    
    /**
     * Leaves capacity at 0, so the built device reports hasCapacity false unless setCapacity is
     * called.
     */
    public static DeviceBuilder createOnlineDevice(ServiceUuid endpoint, ConfigHelper deviceRef) {
        return new DeviceBuilder()
                .setEndpoint(endpoint)
                .setDeviceRef(deviceRef)
                .setStatus(DIRDATAMODEL$StorageDevice$Status.ONLINE)
                .setAvailable(true);
    }
    
    /**
     * Both lists are expected to be ordered by domain type number with at most one entry per type,
     * which the DeviceInfo constructor asserts. For each entry of second, entries of first up to
     * its type number are copied, except one of the same type, which second replaces. Example:
     * first has types numbered 1 and 3, second has 2 and 3. The result is type 1 from first, then
     * 2 and 3 from second, and first's 3 is dropped.
     */
    private static List<DIRREGISTRY$FailureDomainInfo> mergeFailureDomains(
            List<DIRREGISTRY$FailureDomainInfo> first,
            List<DIRREGISTRY$FailureDomainInfo> second) {
        // A null or empty side returns the other list itself, without copying.
        if (first == null || first.isEmpty()) {
            return second;
        } else if (second == null || second.isEmpty()) {
            return first;
        } else {
            List<DIRREGISTRY$FailureDomainInfo> merged = new ArrayList<>();
            int firstIndex = 0;
            for (DIRREGISTRY$FailureDomainInfo secondInfo : second) {
                while (firstIndex < first.size() && 
                        first.get(firstIndex).getDomainType().getNumber() 
                        <= secondInfo.getDomainType().getNumber()) {
                    if (!(first.get(firstIndex).getDomainType() == secondInfo.getDomainType())) {
                        merged.add(first.get(firstIndex));
                    } 
                    ++firstIndex;
                }
                merged.add(secondInfo);
            }
            // keep the remaining domains of higher types from the first list
            while (firstIndex < first.size()) {
                merged.add(first.get(firstIndex));
                ++firstIndex;
            }
            return merged;
        }
    }
}
