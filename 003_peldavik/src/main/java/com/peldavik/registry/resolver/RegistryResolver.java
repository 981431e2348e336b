/*
 * Turns service UUIDs, registry devices, volumes and registry replica targets into lists of
 * RESOLVER$NetworkEndpoint. Device and volume requests first load the storage device and pick the
 * service UUID of the content matching the wanted type. That UUID's network addresses then go to
 * buildEndpoints, which decides encryption and RDMA per address from the configured address pairs
 * and attaches QoS settings. Each public resolve or select call records its outcome in a
 * ResolutionLog owned by this instance, and describeEncryptedPairs renders that log as HTML.
 * Unknown services give null and bump a counter; missing, deleted or inaccessible devices and
 * volumes mostly throw ErrorResponseException.
 */
package com.peldavik.registry.resolver;

import com.google.common.base.Strings;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RESOLVER$ConnectionType;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$QosSettings;
import com.peldavik.proto.RESOLVER$QosSettings$Builder;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.config.NetworkConfig;
import com.peldavik.registry.database.RegistryDatabase2;
import com.peldavik.registry.database.dao.EndpointStore;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.service.DeviceRegistryService;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.UuidType;
import com.peldavik.network.AddressParser;
import com.peldavik.statuspage.HtmlTables;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * RegistryResolver resolves service UUIDs (including devices) into
 * network end point descriptions.
 */
public class RegistryResolver {
    /**
     * Shared, stateless comparator that resolveVolume uses to order service descriptions by
     * last-seen time before building their endpoints.
     */
    private static final Comparator lastSeenOrder = new LastSeenComparator();

    /**
     * Tagged with the UUID and bumped on every UUID that yields no endpoints or no usable
     * description, from both service-resolution paths and from findServiceDescription.
     */
    private static final Counter2 unresolvableUuidMetric =
        new Counter2("/registry/resolver/unresolvable_service_uuids",
                          Metrics$MetricDescription$Unit.NO_UNIT,
                          "Number of failed attempts to resolve a service UUID");

    /**
     * Bumped by buildEndpoints once per address that matched both an encrypted pair and an RDMA
     * pair; that endpoint is then built as TCP with encryption.
     */
    private static final Counter2 rdmaEncryptedMetric =
        new Counter2("/registry/resolver/resolved_as_rdma_and_encrypted",
                          Metrics$MetricDescription$Unit.NO_UNIT,
                          "Number number of a resolver result would be "
                          + "configured to enable both RDMA and encryption. "
                          + "This is not supported and will result in only "
                          + "encryption being enabled.");

    /**
     * Statuses that make resolveDeviceOfType throw ENTITY_NOT_FOUND. resolveDevice checks only
     * DECOMMISSIONED, so a REGENERATE device still resolves there.
     */
    private static final Set inaccessibleStatuses =
            EnumSet.of(DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED,
                    DIRDATAMODEL$StorageDevice$Status.REGENERATE);

    private final VolumeStore volumes;
    private final DeviceRegistryService devices;
    private final RegistryDatabase2 directory;
    private final EndpointStore endpoints;
    private final EndpointSelector selector;
    private final ResolutionLog log;
    private final NetworkConfig networkConfig;

    public RegistryResolver(VolumeStore volumes,
                            DeviceRegistryService devices,
                            RegistryDatabase2 directory,
                            EndpointStore endpoints,
                            EndpointSelector selector,
                            NetworkConfig networkConfig) {
        this.volumes = volumes;
        this.devices = devices;
        this.directory = directory;
        this.networkConfig = networkConfig;
        this.endpoints = endpoints;
        this.selector = selector;
        // The log is built here rather than passed in, so its history belongs to this resolver
        // alone.
        this.log = new ResolutionLog();
    }

    /**
     * Returns null rather than an empty list when nothing is registered, so callers must
     * null-check. lanAndWanRequired only takes effect when filterEndpoints is true, in which case
     * the list goes through selector.filterEndpoints.
     */
    public List resolveServiceUuidList(String serviceUuid,
                                   boolean lanAndWanRequired,
                                   boolean filterEndpoints,
                                   InetAddress callerAddress) {
        List services =
            devices.getServiceEndpoints(serviceUuid);
        // if there is no service registered with service_uuid
        // this method will return null
        if (services == null || services.isEmpty()) {
            unresolvableUuidMetric.record("uuid=" + serviceUuid, 1.0);
            return null; 
        }

        List endpoints = buildEndpoints(serviceUuid,
                                                    services,
                                                    callerAddress);
        // The log gets the unfiltered endpoints even when the filtered list is what is returned.
        this.log.recordServiceUuid(serviceUuid, endpoints);
        if (filterEndpoints) {
            return this.selector.filterEndpoints(endpoints, lanAndWanRequired);
        } else {
            return endpoints;
        }
    }

    /**
     * Like resolveServiceUuidList without filtering, but reads addresses through
     * loadServiceEndpoints instead of getServiceEndpoints; resolveDevice relies on this path.
     */
    public List resolveServiceUuid(String serviceUuid, InetAddress callerAddress)
            throws ErrorResponseException {
        List services =
                devices.loadServiceEndpoints(serviceUuid);
        if (services == null || services.isEmpty()) {
            unresolvableUuidMetric.record("uuid=" + serviceUuid, 1.0);
            return null;
        }

        List endpoints = buildEndpoints(serviceUuid, services, callerAddress);
        this.log.recordServiceUuid(serviceUuid, endpoints);
        return endpoints;
    }

    /**
     * SneakyThrows lets the ErrorResponseException thrown below escape without a throws clause, so
     * it reaches callers unchecked.
     */
    @SneakyThrows
    public List resolveDevice(long deviceId, InetAddress callerAddress) {
        // Label under which every outcome of this call is written to the resolution log.
        String debugString = Long.toString(deviceId) + " Registry Device in local DB";
        DIRDATAMODEL$StorageDevice device = this.devices.loadDevice(deviceId);
        if (device == null) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        // A decommissioned device throws ENTITY_NOT_FOUND, unlike an unknown id, which returns
        // null.
        if (device != null && device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            this.log.recordDevice(debugString, null);
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Registry device " + deviceId + " has mode DECOMMISSIONED");
        }
        // With no content entries there is no service UUID to look up.
        if (device == null || device.getContentCount() == 0) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        // Always resolves the DIR_DEVICE content, whatever other roles the device has.
        String serviceUuid = RegistryResolver.findDeviceServiceUuid(device, DIRTYPES$ServiceOrDeviceType.DIR_DEVICE);
        if (Strings.isNullOrEmpty(serviceUuid)) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        // A null from resolveServiceUuid is passed through and logged as a failed device lookup.
        List endpoints = this.resolveServiceUuid(serviceUuid, callerAddress);
        this.log.recordDevice(debugString, endpoints);
        return endpoints;
    }

    /**
     * Generalises resolveDevice to any content type and rejects both DECOMMISSIONED and REGENERATE
     * devices. The final call disables filtering, so lanAndWanRequired is passed on but not
     * applied there.
     */
    @SneakyThrows
    public List resolveDeviceOfType(long deviceId,
                            DIRTYPES$ServiceOrDeviceType deviceType,
                            boolean lanAndWanRequired,
                            InetAddress callerAddress) {
        String debugString = Long.toString(deviceId) + " " + deviceType.toString();
        DIRDATAMODEL$StorageDevice device = this.devices.getDevice(deviceId);
        if (device == null) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        if (device != null && inaccessibleStatuses.contains(device.getDeviceStatus())) {
            this.log.recordDevice(debugString, null);
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "device " + deviceId + " is not accessible [mode: " + device.getDeviceStatus() + "]");
        }
        if (device == null || device.getContentCount() == 0) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        String serviceUuid = RegistryResolver.findDeviceServiceUuid(device, deviceType);
        if (Strings.isNullOrEmpty(serviceUuid)) {
            this.log.recordDevice(debugString, null);
            return null;
        }
        // filterEndpoints is false, so the caller gets every built endpoint and does its own
        // selection, as resolveTarget does.
        List endpoints = this.resolveServiceUuidList(serviceUuid, lanAndWanRequired, false, callerAddress);
        this.log.recordDevice(debugString, endpoints);
        return endpoints;
    }

    /**
     * Scans a registry state entry for the content whose type equals deviceType; only DATA_DEVICE,
     * METADATA_DEVICE and DIR_DEVICE can match, so any other type yields null. The asserts expect
     * at most one matching content; with assertions off, the last match wins.
     */
    private static String findStateServiceUuid(DIRREGISTRY$StorageDeviceState entry, DIRTYPES$ServiceOrDeviceType deviceType) {
        String serviceUuid = null;
        for (DIRREGISTRY$StorageDeviceState$Content content : entry.getContentList()) {
            if (content.getContentType() == DIRTYPES$ServiceOrDeviceType.DATA_DEVICE && deviceType == DIRTYPES$ServiceOrDeviceType.DATA_DEVICE) {
                assert (serviceUuid == null);
                serviceUuid = content.getServiceUuid();
                continue;
            }
            if (content.getContentType() == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE && deviceType == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE) {
                assert (serviceUuid == null);
                serviceUuid = content.getServiceUuid();
                continue;
            }
            // Skips the entry unless both the content and the requested type are DIR_DEVICE.
            if (content.getContentType() != DIRTYPES$ServiceOrDeviceType.DIR_DEVICE || deviceType != DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) continue;
            assert (serviceUuid == null);
            serviceUuid = content.getServiceUuid();
        }
        return serviceUuid;
    }

    /**
     * Same search over a StorageDevice, whose contents use the DeviceContent$ContentType enum, so
     * each branch pairs a DIRTYPES value with its content type. Example: deviceType
     * METADATA_DEVICE with contents [DATA_DEVICE uuid A, METADATA_DEVICE uuid B] returns B; with
     * no matching content it returns null, which callers check with isNullOrEmpty.
     */
    private static String findDeviceServiceUuid(DIRDATAMODEL$StorageDevice entry,
                                                DIRTYPES$ServiceOrDeviceType deviceType) {
        String serviceUuid = null;
        for (DIRDATAMODEL$DeviceContent content : entry.getContentList()) {
            if (content.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE &&
                    deviceType == DIRTYPES$ServiceOrDeviceType.DATA_DEVICE) {
                assert serviceUuid == null;
                serviceUuid = content.getServiceUuid();
                continue;
            }
            if (content.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE &&
                    deviceType == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE) {
                assert serviceUuid == null;
                serviceUuid = content.getServiceUuid();
                continue;
            }
            if (content.getContentType() != DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE ||
                    deviceType != DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) {
                continue;
            }
            assert serviceUuid == null;
            serviceUuid = content.getServiceUuid();
        }
        return serviceUuid;
    }


    /**
     * Collects the metadata service UUIDs of the volume's replica devices and resolves them into
     * one endpoint list per service, ordered by last-seen time. The result is a list of lists, not
     * a flat endpoint list.
     */
    public List resolveVolume(String volumeUuid, boolean preferLocal, InetAddress callerAddress)
            throws ErrorResponseException {
        List serviceUuids = new ArrayList();
        DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(volumeUuid);
        if (volume == null) {
            this.log.recordVolume(volumeUuid, null);
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "volume " + volumeUuid + " not found");
        }
        if (volume.getDeleted()) {
            this.log.recordVolume(volumeUuid, null);
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "volume " + volumeUuid + " is deleted");
        }
        // Stays true only if no replica device is live, and also when the replica list is empty,
        // so a volume without replicas throws the decommissioned error below.
        boolean vacuumed = true;
        for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
            DIRDATAMODEL$StorageDevice device = this.devices.getDevice(replica.getDeviceId());
            if (device == null) {
                // A replica that points at an unknown device id is treated as an internal
                // inconsistency, not as not-found.
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Volume %s has non-existing replica device id %d", volumeUuid, replica.getDeviceId());
            }
            if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) continue;
            // Any live replica clears the flag, even one without metadata content. If all live
            // replicas lack it, the call returns an empty list instead of throwing.
            vacuumed = false;
            String serviceUuid = RegistryResolver.findDeviceServiceUuid(device, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
            if (Strings.isNullOrEmpty(serviceUuid)) continue;
            serviceUuids.add(serviceUuid);
        }
        if (vacuumed) {
            this.log.recordVolume(volumeUuid, null);
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "volume " + volumeUuid + " is exclusively located on decommissioned devices");
        }
        // preferLocal is passed to resolveServices, which hands it to selector.filterEndpoints for
        // each service.
        List services =
                this.resolveServices(serviceUuids, lastSeenOrder, preferLocal, callerAddress);
        this.log.recordVolume(volumeUuid, services);
        return services;
    }

    /**
     * Resolves every address in the directory's replica set to at most one endpoint. Targets that
     * resolve to null are logged and skipped, but a target of unknown form makes resolveTarget
     * throw, which aborts the whole call.
     */
    public List resolveReplicas(InetAddress host, InetAddress socket, boolean lanAndWan, InetAddress callerAddress)
            throws ErrorResponseException {
        List resolved = new ArrayList();
        for (String target : this.replicaAddresses()) {
            RESOLVER$NetworkEndpoint endpoint = this.resolveTarget(target, host, callerAddress, socket, lanAndWan);
            if (endpoint != null) {
                resolved.add(endpoint);
                continue;
            }
            Logging.logMessage(Logging.LEVEL_WARN, this, "skipping registry replica target %s because it could not be resolved", target);
        }
        // Logged under an empty key because there is no forwarding target here.
        this.log.recordReplicas("", resolved);
        return resolved;
    }

    /**
     * Each registry address from the endpoint store must parse as a socket address. The endpoints
     * built here carry only ip, port and the encryption flag: no service UUID, failure domain,
     * connection type or QoS.
     */
    public List resolveTargets(String forwardingTarget, InetAddress callerAddress)
            throws ErrorResponseException {
        List targets = this.endpoints.getRegistries(forwardingTarget);
        ArrayList ret = new ArrayList();
        for (String target : (List<String>) targets) {
            InetSocketAddress addr = ServiceUuids.parseSocketAddress(target);
            ret.add(this.buildEndpoint(addr.getAddress(), addr.getPort(), callerAddress));
        }
        this.log.recordReplicas(forwardingTarget, ret);
        return ret;
    }

    /**
     * Delegates the choice to the selector and logs all inputs next to the chosen endpoint for the
     * status page.
     */
    public RESOLVER$NetworkEndpoint selectEndpoint(List endpoints,
                                               InetAddress preferredIp,
                                               InetAddress callerAddress,
                                               boolean enforceLanAndWan) {
        RESOLVER$NetworkEndpoint result = this.selector.resolveEndpoint(endpoints, preferredIp, callerAddress, enforceLanAndWan);
        this.log.recordSelection(endpoints, preferredIp, callerAddress, enforceLanAndWan, result);
        return result;
    }

    /**
     * Builds an HTML status fragment in this order: the selector configuration, a table of
     * encrypted pairs keyed by position, then the resolution log.
     */
    public String describeEncryptedPairs() {
        SortedMap rows = new TreeMap();
        // Keys are strings in a TreeMap, so they sort lexically: with 11 pairs the rows run 0, 1,
        // 10, 2, and so on.
        int i = 0;
        for (List pair : this.networkConfig.getEncryptedPairs()) {
            rows.put(Integer.toString(i++), String.valueOf(pair));
        }
        String stateTable = "<h3>Encrypted network pairs</h3>\n" + HtmlTables.niceMapTable(rows, false);
        return this.selector.getConfigurationHtml() + stateTable + this.log.getLogHtml();
    }

    /**
     * The array is sized from replicaSet.size(), so getDeviceIds must yield exactly that many ids
     * to fill it.
     */
    private String[] replicaAddresses() throws ErrorResponseException {
        ReplicaSet replicaSet = this.directory.getReplicaSet();
        String[] addresses = new String[replicaSet.size()];
        int i = 0;
        for (DeviceId replica : replicaSet.getDeviceIds()) {
            addresses[i++] = replica.getAddress();
        }
        return addresses;
    }

    /**
     * Accepts two target forms. A registry-device UUID resolves the device's DIR_DEVICE endpoints
     * and lets the selector pick one, preferring host. Anything parseable as an address becomes a
     * minimal endpoint. Any other form throws NETWORK_ERROR.
     */
    private RESOLVER$NetworkEndpoint resolveTarget(String target, InetAddress host, InetAddress callerAddress, InetAddress socket, boolean lanAndWan)
            throws ErrorResponseException {
        if (ServiceUuids.isOfType(target, UuidType.REGISTRY_DEVICE)) {
            List endpoints = this.resolveDeviceOfType(Long.parseLong(ServiceUuids.getIdPart(target)), DIRTYPES$ServiceOrDeviceType.DIR_DEVICE, lanAndWan, callerAddress);
            // socket sits in the argument slot that selectEndpoint fills with the caller address.
            return this.selector.resolveEndpoint(endpoints, host, socket, lanAndWan);
        }
        InetSocketAddress addr = ServiceUuids.parseAddress(target);
        if (addr == null) {
            throw new ErrorResponseException(RPC$ErrorType.NETWORK_ERROR, "could not resolve target " + target + " from local replica set: unexpected target type");
        }
        return this.buildEndpoint(addr.getAddress(), addr.getPort(), callerAddress);
    }

    /**
     * The assert rejects address strings carrying a zone suffix, such as a scoped IPv6 address
     * written as fe80::1%eth0.
     */
    private RESOLVER$NetworkEndpoint buildEndpoint(InetAddress ip, int port, InetAddress callerAddress) {
        assert (!ip.getHostAddress().contains("%")) : ip.getHostAddress();
        return RESOLVER$NetworkEndpoint.newBuilder().setIp(ip.getHostAddress()).setPort(port).setEncryptTraffic(this.isEncrypted(ip, callerAddress)).build();
    }

    /**
     * listServices should give at most one description per UUID. The description is usable only if
     * it has at least one network address; otherwise the miss is counted and null is returned,
     * which resolveServices drops.
     */
    private DIRREGISTRY$ServiceDescription findServiceDescription(String serviceUuid) {
        List services = this.devices.listServices(serviceUuid, false);
        assert (services.size() <= 1) : services;
        if (services.size() == 1 && ((DIRREGISTRY$ServiceDescription) services.get(0)).getNetworkAddressesCount() > 0) {
            return (DIRREGISTRY$ServiceDescription)services.get(0);
        }
        unresolvableUuidMetric.record("uuid=" + serviceUuid, 1.0);
        return null;
    }

    /**
     * Builds one endpoint per address whose IP string InetAddress.getByName accepts. Others are
     * logged and dropped, so the result may be shorter than the input or empty. The failure domain
     * path is fetched once and shared by all endpoints of the service.
     */
    private List buildEndpoints(
            String serviceUuid,
            List addresses,
            InetAddress callerAddress) {

        List endpoints = new ArrayList(addresses.size());
        String failureDomainPath =
            this.devices.getFailureDomainPath(serviceUuid);

        for (DIRDATAMODEL$NetworkEndpoint addr : (List<DIRDATAMODEL$NetworkEndpoint>) addresses) {
            final InetAddress targetAddress;
            try {
                // Used only to evaluate the encryption and RDMA pairs; the endpoint keeps the
                // original address string.
                targetAddress = InetAddress.getByName(addr.getIpAddress());
            } catch (UnknownHostException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
                continue;
            }

            // Both checks go through anyPairMatches, which gives the same answer with its two
            // addresses swapped, so the differing argument order of the two helpers does not
            // change the result.
            boolean encrypt = isEncrypted(targetAddress, callerAddress);
            boolean rdma = isRdma(callerAddress, targetAddress);
            if (encrypt && rdma) {
                // RDMA together with encryption is not supported, so only encryption is kept
                rdmaEncryptedMetric.increment(1.0);
                rdma = false;
            }

            // QoS settings are always attached; without a QoS config every field is zero.
            RESOLVER$QosSettings$Builder builder = RESOLVER$QosSettings.newBuilder();
            if (this.networkConfig.getQosConfig() != null) {
                builder.setIbTrafficClass(this.networkConfig.getQosConfig().getIbTrafficClass());
                builder.setIbServiceLevel(this.networkConfig.getQosConfig().getIbServiceLevel());
                builder.setRoceDscp(this.networkConfig.getQosConfig().getRoceDscp());
            } else {
                builder.setIbTrafficClass(0);
                builder.setIbServiceLevel(0);
                builder.setRoceDscp(0);
            }

            RESOLVER$NetworkEndpoint endpoint =
                RESOLVER$NetworkEndpoint.newBuilder()
                    .setIp(addr.getIpAddress())
                    .setPort(addr.getPort())
                    .setServiceUuid(serviceUuid)
                    .setFailureDomainPath(failureDomainPath)
                    .setEncryptTraffic(encrypt)
                    .setConnectionType(rdma ? RESOLVER$ConnectionType.RDMA
                                                : RESOLVER$ConnectionType.TCP)
                    .setQosSettings(builder)
                    .build();
            endpoints.add(endpoint);
        }

        return endpoints;
    }

    /**
     * Looks up a description for each UUID, drops those with none, optionally sorts the rest, then
     * builds and filters endpoints for each service. The outer list follows the sorted order, and
     * duplicate UUIDs produce duplicate entries.
     */
    private List resolveServices(List uuids,
                                     Comparator order,
                                     boolean enforceLanAndWan, InetAddress callerAddress) {
        List serviceDescriptions = new ArrayList();
        for (String uuid : (List<String>) uuids) {
            DIRREGISTRY$ServiceDescription entry =
                this.findServiceDescription(uuid);
            if (entry == null) continue;
            serviceDescriptions.add(entry);
        }
        // With a null comparator the input UUID order is kept.
        if (order != null) {
            Collections.sort(serviceDescriptions, order);
        }
        List ret = new ArrayList();
        for (DIRREGISTRY$ServiceDescription serviceDescription : (List<DIRREGISTRY$ServiceDescription>) serviceDescriptions) {
            List endpoints = this.buildEndpoints(
                    serviceDescription.getServiceUuid(),
                    serviceDescription.getNetworkAddressesList(), callerAddress);
            ret.add(this.selector.filterEndpoints(endpoints, enforceLanAndWan));
        }
        return ret;
    }

    /**
     * True when, within one pair list, one element contains src and a different element contains
     * dest. Example: for pair [P, Q] with P containing src and Q containing dest, i=0, j=1
     * matches. If only P contains both addresses, every i==j case is skipped and the result is
     * false. A single-element pair or an empty pairs list never matches, and trying all i and j
     * makes the test symmetric in src and dest.
     */
    static boolean anyPairMatches(InetAddress src,
                                  InetAddress dest,
                                  List pairs) {
        for (List pair : (List<List>) pairs) {
            for (int i = 0; i < pair.size(); i++) {
                AddressParser fst = (AddressParser)pair.get(i);
                for (int j = 0; j < pair.size(); j++) {
                    if (i == j) continue;
                    AddressParser snd = (AddressParser)pair.get(j);
                    if (!fst.contains(src) ||
                            !snd.contains(dest)) continue;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the TLS feature flag is off, nothing is encrypted, whatever pairs are configured.
     */
    boolean isEncrypted(InetAddress targetAddress, InetAddress callerAddress) {
        if (!FeatureConstants.FEATURE_ENCRYPTED_TLS.isEnabled()) {
            return false;
        }
        return RegistryResolver.anyPairMatches(targetAddress,
                                               callerAddress,
                                               this.networkConfig.getEncryptedPairs());
    }

    /**
     * Has no feature gate; the decision comes from the configured RDMA pairs alone.
     */
    boolean isRdma(InetAddress callerAddress, InetAddress targetAddress) {
        return RegistryResolver.anyPairMatches(callerAddress,
                                               targetAddress,
                                               this.networkConfig.getRdmaPairs());
    }
}
