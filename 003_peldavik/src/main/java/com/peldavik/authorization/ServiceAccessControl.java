/*
 * Guards RPC handlers by throwing AccessDeniedException unless the caller's ClientIdentity meets a
 * service requirement. One check accepts an identity whose service type equals any type in a given
 * list. The other requires that the RPC come from a service identity and carry no delegation
 * credentials. It counts denials for invalid certificates and for addresses outside the trusted
 * service network in two counters. Both checks return normally on success, so callers invoke them
 * before doing the protected work.
 */
package com.peldavik.authorization;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.RpcCall;

import java.util.Arrays;

import lombok.SneakyThrows;

public class ServiceAccessControl {

    /**
     * Incremented just before the REMOTE_NOT_IN_SERVICE_NETWORK denial is thrown.
     */
    private static final Counter2 ipNotServiceDeniedMetric = new Counter2(
            "/rpc/authorization/access_as_service_denied_ip_not_service", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times access as service was denied because IP is not in trusted service"
                    + " network");

    /**
     * Incremented only on the INVALID_CERTIFICATE branch, before the fingerprint is looked up.
     */
    private static final Counter2 invalidCertificateDeniedMetric = new Counter2(
            "/rpc/authorization/access_as_service_denied_invalid_certificate", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times access as service was denied because presented certificate is invalid");

    private ServiceAccessControl() {
    }

    /**
     * Throws an exception if the service type of the identity matches none of the
     * specified service types.
     */
    @SneakyThrows
    public static void allowServiceTypes(final ClientIdentity identity,
            final ClientIdentity.ServiceType... serviceTypes) {
        // Each listed type is compared separately, and the identity must equal one of them.
        // An empty list allows any identity.
        if (serviceTypes.length == 0) {
            return;
        }
        // Enum values are compared by identity, and the first match returns. A null service type
        // matches no entry and ends in the exception.
        for (final ClientIdentity.ServiceType serviceType : serviceTypes) {
            if (identity.getServiceType() == serviceType) {
                return;
            }
        }
        // The message lists the allowed types via Arrays.toString, e.g. "not a [DATA, METADATA]
        // service authenticated by certificate, found CLIENT".
        throw new AccessDeniedException(
                "RPC access denied: not a "
                + Arrays.toString(serviceTypes)
                + " service authenticated by certificate, "
                + "found " + identity.getServiceType());
    }

    /**
     * Throws an exception if the issuer of the current RPC is not a trusted service or uses
     * delegation credentials.
     */
    @SneakyThrows
    public static void allowOnlyServices(final RpcCall rpcCall) {
        final ClientIdentity clientIdentity = rpcCall.getClientIdentity();
        // Only service identities are allowed.
        if (!clientIdentity.isService()) {
            // Each case throws, so no case falls through, and the delegation check below runs only
            // for service identities.
            switch (clientIdentity.getServiceType()) {
                case INVALID_CERTIFICATE: {
                    invalidCertificateDeniedMetric.increment();
                    // Stays "unknown" when the identity has no X509 credentials or no fingerprint.
                    String fingerprint = "unknown";
                    if (clientIdentity.getX509Credentials() != null
                            && clientIdentity.getX509Credentials().getCertificateFingerprint() != null) {
                        fingerprint = clientIdentity.getX509Credentials()
                                .getCertificateFingerprint()
                                .toStringUtf8();
                    }
                    throw new AccessDeniedException(
                            "RPC access as service denied: sender %s presented an invalid certificate "
                                    + " (fingerprint %s)",
                            clientIdentity.getClientAddress(), fingerprint);
                }
                case REMOTE_NOT_IN_SERVICE_NETWORK:
                    ipNotServiceDeniedMetric.increment();
                    throw new AccessDeniedException(
                            "RPC access as service denied: sender %s is not in a trusted service network. "
                                    + "The RPC was received on local endpoint %s. Check trusted networks configuration "
                                    + " (changes require restart), and host and network-level routing.",
                            clientIdentity.getClientAddress(), clientIdentity.getLocalAddress());
                case NOT_YET_AUTHENTICATED:
                    assert false : "Unexpected";
                    throw new AccessDeniedException(
                            "RPC access as service denied: not authenticated yet, this is a bug",
                            clientIdentity.getServiceType());
                default:
                    throw new AccessDeniedException(
                            "RPC access as service denied for sender type %s", clientIdentity.getServiceType());
            }
        }
        // Check that no Peldavik volume access delegation is used.
        if (rpcCall.getDelegationCredentials() != null) {
            // This check runs after the service-type test, so a non-service caller is reported for
            // its type even if it also carries delegation credentials. The credentials' string
            // form is included in the message.
            throw new AccessDeniedException("RPC access denied: only services allowed, "
                    + "but service uses delegation credentials: " + rpcCall.getDelegationCredentials());
        }
    }
}
