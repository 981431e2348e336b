/*
 * Builds a DeviceInfo for one storage device from its resolved endpoint addresses and passes it to
 * the wrapped callback. DeviceRegistryClient.describeDevice creates it with the device's state,
 * its DATA_DEVICE content entry and its key, then hands it to resolveUuid. onResult therefore
 * receives the address strings that UuidResolveCallback produced. The service uuid and
 * availability come from the content entry; status, tags, sizes, counts and failure domains come
 * from the device state.
 */
package com.peldavik.d.registry;

import com.google.common.net.HostAndPort;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class DeviceInfoCallback extends ResultHandler<List<String>, Void> {
    final DeviceRegistryClient owner;
    final ResultHandler callback;
    final DIRREGISTRY$StorageDeviceState$Content content;
    final ConfigHelper deviceKey;
    final DIRREGISTRY$StorageDeviceState deviceState;

    DeviceInfoCallback(DeviceRegistryClient owner, ResultHandler callback,
            DIRREGISTRY$StorageDeviceState$Content content, ConfigHelper deviceKey,
            DIRREGISTRY$StorageDeviceState deviceState) {

        this.owner = owner;
        this.callback = callback;
        this.content = content;
        this.deviceKey = deviceKey;
        this.deviceState = deviceState;
    }

    @Override
    public void onResult(List<String> services) {
        // This always succeeds. An unresolved uuid arrives as null and yields null addresses
        // rather than a failure, so consumers must accept a DeviceInfo without addresses.
        callback.succeed(
                DeviceInfo.builder()
                        .setEndpoint(new ServiceUuid(content.getServiceUuid()))
                        .setDeviceRef(deviceKey)
                        .setAddresses(toAddresses(services))
                        .setStatus(deviceState.getStatus())
                        .setTags(deviceState.getTags().getTagsList())
                        .setAvailable(content.getIsAvailable())
                        .setUsedBytes(deviceState.getDynamicInformation().getUsedBytes())
                        .setCapacity(deviceState.getDeviceCapacity())
                        .setVolumeRefCount(deviceState.getDynamicInformation().getVolumeDatabaseCount())
                        .addFailureDomains(deviceState.getFailureDomainInfosList())
                        .build());
    }

    /**
     * The hosts of the resolved endpoint addresses ("host:port") as InetAddresses, in order;
     * null (the uuid could not be resolved) stays null, and an address that does not resolve is
     * left out.
     */
    static List<InetAddress> toAddresses(List<String> services) {
        if (services == null) {
            return null;
        }
        List<InetAddress> addresses = new ArrayList<>(services.size());
        for (String service : services) {
            try {
                // For a hostname, getByName may block on a name lookup; a literal IP is parsed
                // without one.
                addresses.add(InetAddress.getByName(HostAndPort.fromString(service).getHost()));
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_WARN, DeviceInfoCallback.class,
                        "Device endpoint address %s does not resolve: %s", service, e.getMessage());
            }
        }
        return addresses;
    }

    @Override
    public void onError(Void f) {
        assert false : "This block should be unreachable.";
    }
}
