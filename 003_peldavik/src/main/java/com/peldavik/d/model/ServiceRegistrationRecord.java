/*
 * Wraps a network service registration message as a DeviceService, holding an immutable original
 * plus an optional builder for pending edits. The builder is created lazily by the update methods
 * or eagerly by the componentId constructor, and currentMessage exposes the builder whenever one
 * exists. updateService only opens a builder when a field actually differs, while updateEndpoints
 * always does. Callers check isBuilding before calling build to obtain the edited message.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$Builder;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistrationOrBuilder;

import java.util.List;

public class ServiceRegistrationRecord extends DeviceService {
    private final DIRDATAMODEL$NetworkServiceRegistration registration;
    /**
     * Null until an edit is needed; once set it takes precedence over registration in
     * currentMessage.
     */
    private DIRDATAMODEL$NetworkServiceRegistration$Builder builder;

    ServiceRegistrationRecord(
            DeviceService serviceInfo, DIRDATAMODEL$NetworkServiceRegistration registration) {
        super(serviceInfo);
        this.registration = registration;
    }

    ServiceRegistrationRecord(DeviceService serviceInfo, String componentId) {
        super(serviceInfo);

        // With no original message the builder is created at once, so builderForUpdate never has
        // to call toBuilder on the null registration.
        registration = null;
        builder = DIRDATAMODEL$NetworkServiceRegistration.newBuilder().setUuid(componentId);
    }

    public void updateService(String hostname,
                              DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType,
                              long serviceRevision, long lastRegisteredTimestampMs) {
        // Unchanged values leave the builder untouched, so isBuilding stays false when nothing
        // changed; hostname must be non-null since equals is called on it.
        if (lastRegisteredTimestampMs != getLastRegisteredTimestampMs()
                || serviceType != getServiceType() || serviceRevision != getServiceRevision()
                || !hostname.equals(getHostname())) {
            builderForUpdate().setHostname(hostname)
                    .setServiceType(serviceType)
                    .setServiceRevision(serviceRevision)
                    .setLastRegisteredTimestampMs(lastRegisteredTimestampMs);
        }
    }

    public void updateEndpoints(List<DIRDATAMODEL$NetworkEndpoint> networkAddresses,
                                DIRDATAMODEL$NetworkEndpoint statusServer,
                                DIRDATAMODEL$NetworkEndpoint additionalServiceAddress,
                                boolean rdmaEnabled, ByteString statusServerTokenBytes,
                                ByteString certificateFingerprintBytes, long lastRegisteredTimestampMs) {
        // Network addresses are cleared before adding, so the given list replaces the previous
        // addresses rather than extending them.
        builderForUpdate().setLastRegisteredTimestampMs(lastRegisteredTimestampMs)
                .clearNetworkAddresses()
                .addAllNetworkAddresses(networkAddresses)
                .setRdmaEnabled(rdmaEnabled)
                .setStatusServerTokenBytes(statusServerTokenBytes);

        // The fields set conditionally below keep their earlier value from the registration or
        // builder when their condition fails; statusServer and additionalServiceAddress must be
        // non-null.
        if (statusServer.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP) {
            builder.setStatusServer(statusServer);
        }
        if (additionalServiceAddress.hasIpAddress() && additionalServiceAddress.hasPort()) {
            builder.setAdditionalServiceAddress(additionalServiceAddress);
        }
        if (certificateFingerprintBytes != null) {
            builder.setX509CertificateFingerprintBytes(certificateFingerprintBytes);
        }
    }

    public void ensureBuilder() {
        // A locked record keeps whatever builder it has; otherwise any pending builder is replaced
        // by a fresh one carrying only uuid and service type.
        if (isLocked()) {
            return;
        }
        builder = newBuilder(getUuid(), getServiceType());
    }

    public boolean isBuilding() {
        return builder != null;
    }

    public DIRDATAMODEL$NetworkServiceRegistration build() {
        // Requires a builder from an update, ensureBuilder or the componentId constructor; the
        // assert checks this only when assertions are enabled.
        assert (isBuilding());
        return builder.build();
    }

    @Override protected DIRDATAMODEL$NetworkServiceRegistrationOrBuilder currentMessage() {
        return builder == null ? registration : builder;
    }

    private DIRDATAMODEL$NetworkServiceRegistration$Builder builderForUpdate() {
        if (builder == null) {
            builder = registration.toBuilder();
        }
        return builder;
    }

    private static DIRDATAMODEL$NetworkServiceRegistration$Builder newBuilder(String uuid,
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType) {
        return DIRDATAMODEL$NetworkServiceRegistration.newBuilder()
                .setUuid(uuid)
                .setServiceType(serviceType);
    }
}
