package com.peldavik.metadata.layout;

import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.placement.selection.DeviceFilterBuilder;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses devices for the replicas of a replica set (or the stripes of an erasure-coded segment):
 * devices the filter admits, with room for minSpaceHint bytes, each in a failure domain of its
 * own, the least used first, and the client's own device first if asked to.
 *
 * <p>Devices picked or excluded (setExcluded) are "taken": no second replica goes there, and
 * their failure domains are avoided. When a pick can only go to a taken domain, the placement is
 * violated.
 */
public class ReplicaSelector {

    /** A replica is moved to a device whose usage ratio is lower by at least this much. */
    static final double IMPROVEMENT_MARGIN = 0.2;

    private static final Comparator<DeviceInfo> LEAST_USED =
            Comparator.comparingDouble(DeviceInfo::getUsageRatio)
                    .thenComparingLong(d -> d.getDeviceRef().getDeviceId());

    private final DeviceIndex devices;
    private final GLOBALCONFIGURATION$FailureDomainType failureDomain;
    private final DeviceFilterBuilder filter;
    private final PlacementContext context;
    private final InetAddress clientAddress;
    private final long minSpaceHint;
    private final int stripeCount;

    private final Set<DeviceInfo> taken = new LinkedHashSet<>();
    private boolean placementViolated;
    private boolean spreadOverMachines = true;

    public ReplicaSelector(DeviceIndex devices, GLOBALCONFIGURATION$FailureDomainType failureDomain,
            DeviceFilterBuilder filter, PlacementContext context, InetAddress clientAddress, long minSpaceHint,
            int stripeCount) {
        this.devices = devices;
        this.failureDomain = failureDomain;
        this.filter = filter;
        this.context = context;
        this.clientAddress = clientAddress;
        this.minSpaceHint = minSpaceHint;
        this.stripeCount = stripeCount;
    }

    /** The devices that may take a replica now. */
    private List<DeviceInfo> candidates() {
        List<DeviceInfo> result = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (isSuitable(device) && !taken.contains(device) && !context.isExcluded(device)) {
                result.add(device);
            }
        }
        return result;
    }

    private boolean isSuitable(DeviceInfo device) {
        return filter.accepts(device) && (minSpaceHint <= 0 || device.hasFreeSpace(minSpaceHint));
    }

    private String domainOf(DeviceInfo device, GLOBALCONFIGURATION$FailureDomainType type) {
        DIRREGISTRY$FailureDomainInfo domain = type == null ? null : device.getFailureDomain(type);
        return domain == null || DeviceInfo.NONE.equals(domain.getName())
                ? "device-" + device.getDeviceRef().getDeviceId() : domain.getName();
    }

    private Set<String> domainsOf(Collection<DeviceInfo> set, DeviceInfo except) {
        Set<String> domains = new HashSet<>();
        for (DeviceInfo device : set) {
            if (!device.equals(except)) {
                domains.add(domainOf(device, failureDomain));
            }
        }
        return domains;
    }

    /** The best candidate: in a free domain, not used by the file yet, local to the client, least used. */
    private DeviceInfo best(Collection<DeviceInfo> candidates, Set<String> usedDomains) {
        DeviceInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        for (DeviceInfo device : candidates) {
            int rank = (usedDomains.contains(domainOf(device, failureDomain)) ? 4 : 0)
                    + (context.isUsed(device) ? 2 : 0)
                    + (clientAddress != null && taken.isEmpty() && device.hasAddress(clientAddress) ? 0 : 1);
            if (rank < bestRank || (rank == bestRank && LEAST_USED.compare(device, best) < 0)) {
                best = device;
                bestRank = rank;
            }
        }
        return best;
    }

    private DeviceInfo take(DeviceInfo device) {
        if (device == null) {
            placementViolated = true;
            return null;
        }
        Set<String> usedDomains = domainsOf(taken, null);
        if (usedDomains.contains(domainOf(device, failureDomain))) {
            placementViolated = true;
            for (DeviceInfo other : taken) {
                if (domainOf(other, GLOBALCONFIGURATION$FailureDomainType.MACHINE)
                        .equals(domainOf(device, GLOBALCONFIGURATION$FailureDomainType.MACHINE))) {
                    spreadOverMachines = false;
                }
            }
        }
        taken.add(device);
        return device;
    }

    /** True if at least count devices are available for this set. */
    public boolean hasMinimalDevices(int count) {
        return candidates().size() >= count;
    }

    /** Picks the device of the next replica (null if there is none). */
    public DeviceInfo nextDevice() {
        return take(best(candidates(), domainsOf(taken, null)));
    }

    /** Starts a new set: the given devices are taken (as by other stripes or kept replicas). */
    public void setExcluded(Collection<? extends Object> excluded) {
        taken.clear();
        for (Object device : excluded) {
            taken.add((DeviceInfo) device);
        }
    }

    public boolean isPlacementViolated() {
        return placementViolated;
    }

    /**
     * The failure domain type the chosen devices are spread over: the configured one, MACHINE if
     * only machines differ, null if not even that holds.
     */
    public GLOBALCONFIGURATION$FailureDomainType getFailureDomainType() {
        if (!placementViolated) {
            return failureDomain;
        }
        return spreadOverMachines ? GLOBALCONFIGURATION$FailureDomainType.MACHINE : null;
    }

    /** The replicas of the set that have to go: on devices no longer admitted. */
    public Set<DeviceInfo> selectForRemoval(Set<DeviceInfo> chosen) {
        Set<DeviceInfo> removals = new LinkedHashSet<>();
        for (DeviceInfo device : chosen) {
            if (!filter.accepts(device)) {
                removals.add(device);
            }
        }
        return removals;
    }

    /**
     * A device for a replica that replaces others; one of those being removed is taken back if it
     * is still the best choice.
     */
    public DeviceInfo pickReplacement(Set<DeviceInfo> removals) {
        List<DeviceInfo> candidates = candidates();
        for (DeviceInfo device : removals) {
            if (!candidates.contains(device) && isSuitable(device) && !taken.contains(device)) {
                candidates.add(device);
            }
        }
        return take(best(candidates, domainsOf(taken, null)));
    }

    /**
     * The replicas that share a failure domain with another replica of the set or with a device
     * of another stripe, and should move.
     */
    public Set<DeviceInfo> selectForRelocation(Set<DeviceInfo> chosen, List<DeviceInfo> otherStripeDevices) {
        Set<String> domains = domainsOf(otherStripeDevices, null);
        Set<DeviceInfo> relocations = new LinkedHashSet<>();
        for (DeviceInfo device : chosen) {
            if (!domains.add(domainOf(device, failureDomain))) {
                relocations.add(device);
            }
        }
        return relocations;
    }

    /** True if there are devices left a replica could move to. */
    public boolean isImprovable() {
        return !candidates().isEmpty();
    }

    private DeviceInfo betterThan(DeviceInfo device) {
        Set<String> usedDomains = domainsOf(taken, device);
        DeviceInfo best = null;
        for (DeviceInfo candidate : candidates()) {
            if (!usedDomains.contains(domainOf(candidate, failureDomain))
                    && candidate.getUsageRatio() + IMPROVEMENT_MARGIN < device.getUsageRatio()
                    && (best == null || LEAST_USED.compare(candidate, best) < 0)) {
                best = candidate;
            }
        }
        return best;
    }

    /** True if the replica's device is much fuller than a free device in a free failure domain. */
    public boolean needsReplacement(DeviceInfo device) {
        return betterThan(device) != null;
    }

    /** The replica leaves the set. */
    public void release(DeviceInfo device) {
        taken.remove(device);
    }

    /** A much emptier device for the replica, or null. */
    public DeviceInfo pickOptimalReplacement(DeviceInfo device) {
        DeviceInfo replacement = betterThan(device);
        if (replacement != null) {
            taken.remove(device);
            taken.add(replacement);
        }
        return replacement;
    }

    /** A device to move the replica on the given device to (null if there is none). */
    public DeviceInfo replaceDevice(DeviceInfo device) {
        Set<String> usedDomains = domainsOf(taken, device);
        List<DeviceInfo> candidates = candidates();
        candidates.remove(device);
        DeviceInfo replacement = best(candidates, usedDomains);
        if (replacement != null) {
            taken.remove(device);
        }
        return take(replacement);
    }

    int getStripeCount() {
        return stripeCount;
    }
}
