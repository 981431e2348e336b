package com.peldavik.authorization;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The peer of an RPC connection: its addresses, its certificate (if it presented one) and the
 * kind of peer it was found to be.
 */
public class ClientIdentity implements ActingPrincipal {

    public enum ServiceType {
        /** The connection has not been through an {@link IdentityProvider} yet. */
        NOT_YET_AUTHENTICATED,
        /** A certificate that is not a service or client certificate of this system. */
        INVALID_CERTIFICATE,
        /** A service certificate (or plaintext service) from outside the trusted service networks. */
        REMOTE_NOT_IN_SERVICE_NETWORK,
        /** A service in a trusted service network without certificates (no TLS configured). */
        SERVICE,
        CLIENT,
        API,
        METADATA,
        DATA,
        WEBCONSOLE,
        S3,
        REGISTRY,
        NFS;

        public boolean isService() {
            return this == SERVICE || this == API || this == METADATA || this == DATA || this == WEBCONSOLE
                    || this == S3 || this == REGISTRY || this == NFS;
        }
    }

    private static final InetSocketAddress LOCAL_TEST_ADDRESS =
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 123);

    private final ServiceType serviceType;
    private final InetSocketAddress clientAddress;
    private final InetSocketAddress localAddress;
    private final X509Credentials x509Credentials;
    private final boolean encrypted;

    public ClientIdentity(ServiceType serviceType, InetSocketAddress clientAddress, InetSocketAddress localAddress,
            X509Credentials x509Credentials, boolean encrypted) {
        this.serviceType = serviceType;
        this.clientAddress = clientAddress;
        this.localAddress = localAddress;
        this.x509Credentials = x509Credentials;
        this.encrypted = encrypted;
    }

    /** A connection without a client certificate (plaintext, or TLS without client auth). */
    public static ClientIdentity createTLSWithoutClientCertificate(InetSocketAddress clientAddress,
            InetSocketAddress localAddress, boolean encrypted) {
        return new ClientIdentity(ServiceType.NOT_YET_AUTHENTICATED, clientAddress, localAddress, null, encrypted);
    }

    /** A connection whose peer presented a certificate; the type comes from its subject. */
    public static ClientIdentity createFromX509Cert(InetSocketAddress clientAddress, InetSocketAddress localAddress,
            ByteString fingerprint, String subject, boolean encrypted) {
        return new ClientIdentity(X509Credentials.getServiceType(subject), clientAddress, localAddress,
                new X509Credentials(fingerprint, subject), encrypted);
    }

    public static ClientIdentity createAnonymousForTesting() {
        return createAnonymousForTesting(LOCAL_TEST_ADDRESS);
    }

    public static ClientIdentity createAnonymousForTesting(InetSocketAddress clientAddress) {
        return new ClientIdentity(ServiceType.CLIENT, clientAddress, LOCAL_TEST_ADDRESS, null, false);
    }

    public static ClientIdentity createForServiceForTesting() {
        return new ClientIdentity(ServiceType.SERVICE, LOCAL_TEST_ADDRESS, LOCAL_TEST_ADDRESS, null, false);
    }

    public static ClientIdentity createForX509ServiceForTesting() {
        return new ClientIdentity(ServiceType.METADATA, LOCAL_TEST_ADDRESS, LOCAL_TEST_ADDRESS,
                new X509Credentials(ByteString.copyFromUtf8("fingerprint"), "CN=M\\;test"), true);
    }

    public static ClientIdentity createForTrustedClientWithHardRestrictionsTesting(ByteString certificateId,
            ByteString certificateSubject) {
        return new ClientIdentity(ServiceType.CLIENT, LOCAL_TEST_ADDRESS, LOCAL_TEST_ADDRESS,
                new X509Credentials(certificateId, certificateSubject.toStringUtf8()), true);
    }

    /** The same peer, now known as the given type. */
    public ClientIdentity withServiceType(ServiceType type) {
        return new ClientIdentity(type, clientAddress, localAddress, x509Credentials, encrypted);
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public boolean isService() {
        return serviceType.isService();
    }

    /** True if the peer authenticated with a valid certificate. */
    public boolean isX509Authenticated() {
        return x509Credentials != null && serviceType != ServiceType.INVALID_CERTIFICATE
                && serviceType != ServiceType.NOT_YET_AUTHENTICATED;
    }

    public InetSocketAddress getClientAddress() {
        return clientAddress;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public X509Credentials getX509Credentials() {
        return x509Credentials;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** The type and address of the peer, e.g. "metadata@10.0.0.5". */
    @Override
    public ByteString getShortPrincipalName() {
        return ByteString.copyFromUtf8(serviceType.name().toLowerCase() + "@"
                + (clientAddress == null ? "" : clientAddress.getHostString()));
    }

    @Override
    public String toString() {
        return "ClientIdentity(" + serviceType + ", client " + clientAddress + ", local " + localAddress
                + (x509Credentials == null ? "" : ", " + x509Credentials) + (encrypted ? ", encrypted" : "") + ")";
    }
}
