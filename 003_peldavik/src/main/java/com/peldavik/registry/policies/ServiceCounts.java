package com.peldavik.registry.policies;

import com.google.common.base.Predicates;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.streaming.DeviceSequenceListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts the services and devices the automatic policy presets are derived from: the services
 * with data devices (all, with HDDs, with SSDs), the fewest devices such a service has, and the
 * services with metadata devices. Decommissioned devices do not count. The counts are taken again
 * whenever a device changes and when the registry becomes primary; a change is handed on to the
 * {@link PolicyPresetProvider}.
 */
public class ServiceCounts implements DatabaseListener, DeviceSequenceListener {
    /** The most replicas the automatic replication policies use. */
    static final int MAX_REPLICATION = 3;

    private final DeviceRegistry devices;
    private volatile PolicyPresetProvider evaluator;
    private volatile Counts counts = new Counts();

    /**
     * @param devices the device table, or null for counts that stay zero.
     */
    public ServiceCounts(DeviceRegistry devices) {
        this.devices = devices;
    }

    public void setEvaluator(PolicyPresetProvider evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        if (isActive) {
            refresh();
        }
    }

    @Override
    public void onDeviceUpdate(DIRDATAMODEL$StorageDevice device,
            DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        refresh();
    }

    /** Counts again and tells the evaluator when anything changed. */
    public void refresh() {
        if (devices == null) return;
        Counts updated = count(devices.devicesMatching(Predicates.alwaysTrue()));
        Counts previous;
        synchronized (this) {
            previous = counts;
            counts = updated;
        }
        PolicyPresetProvider listener = evaluator;
        if (!updated.equals(previous) && listener != null) {
            listener.refresh();
        }
    }

    static Counts count(Collection<?> storageDevices) {
        Map<String, Integer> dataDevices = new HashMap<>();
        Map<String, Integer> hddDevices = new HashMap<>();
        Map<String, Integer> ssdDevices = new HashMap<>();
        Set<String> metadataServices = new HashSet<>();
        for (Object o : storageDevices) {
            DIRDATAMODEL$StorageDevice device = (DIRDATAMODEL$StorageDevice) o;
            if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
                continue;
            }
            for (DIRDATAMODEL$DeviceContent content : device.getContentList()) {
                String service = content.getServiceUuid();
                if (service.isEmpty()) continue;
                if (content.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE) {
                    dataDevices.merge(service, 1, Integer::sum);
                    if (isSsd(device.getDetectedDiskType())) {
                        ssdDevices.merge(service, 1, Integer::sum);
                    } else if (isHdd(device.getDetectedDiskType())) {
                        hddDevices.merge(service, 1, Integer::sum);
                    }
                } else if (content.getContentType()
                        == DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE) {
                    metadataServices.add(service);
                }
            }
        }
        Counts c = new Counts();
        c.dataServices = dataDevices.size();
        c.hddServices = hddDevices.size();
        c.ssdServices = ssdDevices.size();
        c.minDataDevices = min(dataDevices);
        c.minHddDevices = min(hddDevices);
        c.minSsdDevices = min(ssdDevices);
        c.metadataServices = metadataServices.size();
        return c;
    }

    private static boolean isSsd(DIRDATAMODEL$StorageDevice$HardwareType type) {
        return type == DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK
                || type == DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK_NVME;
    }

    private static boolean isHdd(DIRDATAMODEL$StorageDevice$HardwareType type) {
        return type == DIRDATAMODEL$StorageDevice$HardwareType.ROTATING_DISK
                || type == DIRDATAMODEL$StorageDevice$HardwareType.SHINGLED_DISK;
    }

    private static int min(Map<String, Integer> perService) {
        int min = 0;
        for (int n : perService.values()) {
            min = min == 0 ? n : Math.min(min, n);
        }
        return min;
    }

    /** Sets the counts directly, for tests. */
    synchronized void setCounts(int dataServices, int hddServices, int ssdServices,
            int metadataServices) {
        Counts c = new Counts();
        c.dataServices = dataServices;
        c.hddServices = hddServices;
        c.ssdServices = ssdServices;
        c.metadataServices = metadataServices;
        counts = c;
    }

    public int getDataDeviceServiceCount() {
        return counts.dataServices;
    }

    public int getHddDataServiceCount() {
        return counts.hddServices;
    }

    public int getSsdDataServiceCount() {
        return counts.ssdServices;
    }

    public int getMinDataDeviceCountPerService() {
        return counts.minDataDevices;
    }

    public int getMinHddCountPerService() {
        return counts.minHddDevices;
    }

    public int getMinSsdCountPerService() {
        return counts.minSsdDevices;
    }

    public int getMetadataServiceCount() {
        return counts.metadataServices;
    }

    /** The number of file replicas the data services allow, over all devices. */
    public int getReplicationRedundancyAny() {
        return replication(counts.dataServices);
    }

    /** The number of file replicas the services with HDDs allow. */
    public int getReplicationRedundancyHdd() {
        return replication(counts.hddServices);
    }

    /** The number of file replicas the services with SSDs allow. */
    public int getReplicationRedundancySsd() {
        return replication(counts.ssdServices);
    }

    /** The erasure coding scheme the services with HDDs allow, as "data+parity", or "none". */
    public String getEcRedundancyHdd() {
        return erasureCoding(counts.hddServices);
    }

    /** The erasure coding scheme the services with SSDs allow, as "data+parity", or "none". */
    public String getEcRedundancySsd() {
        return erasureCoding(counts.ssdServices);
    }

    /** The number of metadata replicas the metadata services allow. */
    public int getMetadataReplication() {
        return replication(counts.metadataServices);
    }

    /** One replica per service, at most {@link #MAX_REPLICATION}, at least one. */
    static int replication(int services) {
        return Math.max(1, Math.min(MAX_REPLICATION, services));
    }

    /** Each stripe needs one service per fragment, so that a service loss costs one fragment. */
    static String erasureCoding(int services) {
        if (services >= 10) return "8+2";
        if (services >= 6) return "4+2";
        return "none";
    }

    /** One consistent set of counts. */
    static final class Counts {
        int dataServices;
        int hddServices;
        int ssdServices;
        int minDataDevices;
        int minHddDevices;
        int minSsdDevices;
        int metadataServices;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Counts)) return false;
            Counts c = (Counts) o;
            return dataServices == c.dataServices && hddServices == c.hddServices
                    && ssdServices == c.ssdServices && minDataDevices == c.minDataDevices
                    && minHddDevices == c.minHddDevices && minSsdDevices == c.minSsdDevices
                    && metadataServices == c.metadataServices;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(dataServices, hddServices, ssdServices, minDataDevices,
                    minHddDevices, minSsdDevices, metadataServices);
        }
    }
}
