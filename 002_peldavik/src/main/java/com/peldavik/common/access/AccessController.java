/*
 * Decides what each RPC caller may reach, and offers static factories that build test callers from
 * ClientIdentity testing constructors plus fixed UserCredentials. createAccessPredicate takes one
 * of three paths in order. Delegation credentials whose access key is authorized restrict the
 * caller to the key's tenant. Otherwise an X.509 certificate yields tenant and volume
 * restrictions, from the repository's subject record or from the certificate's own subject.
 * Otherwise an address-based predicate is built from the resolved client IP. The credentials
 * provider can be swapped at runtime through setCredentialsProvider, while the repository and
 * resolver stay fixed for the controller's lifetime.
 */
package com.peldavik.common.access;

import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.X509Credentials;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.CERTIFICATE$DelegationSubject;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.RPC$UserCredentials$Builder;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcCaller;
import com.peldavik.rpc.SimpleRpcCaller;
import com.peldavik.util.Roles;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Main class to represent access privileges of clients.
 */
public class AccessController implements AccessFilterFactory {
    /**
     * Create anonymous user with unspecified access rights.
     */
    public static SimpleRpcCaller createAnonymousUser() {
        // Credentials are null, so this caller carries no username, groups or tenant domain.
        return new SimpleRpcCaller(ClientIdentity.createAnonymousForTesting(), null);
    }

    public static SimpleRpcCaller createUserForHost(String host) {
        try {
            // InetAddress.getByName may trigger a DNS lookup, and the resolved address becomes the
            // identity's client address with a fixed port.
            return new SimpleRpcCaller(ClientIdentity.createAnonymousForTesting(new InetSocketAddress(InetAddress.getByName(host), 123)),
                    RPC$UserCredentials.newBuilder()
                                                   .setUsername("someposixuser")
                                                   .addGroups("nobody")
                                                   .setTenantDomain("ignored")
                                                   .build());
        } catch (UnknownHostException e) {
            // Callers get null instead of an exception when the host cannot be resolved, so they
            // must check the result.
            return null;
        }
    }

    public static SimpleRpcCaller createTenantUser(String tenantId) {
        // The check only runs with assertions enabled; without them a null tenant reaches the
        // protobuf setter, which throws NullPointerException.
        assert tenantId != null && !tenantId.isEmpty();
        return new SimpleRpcCaller(ClientIdentity.createAnonymousForTesting(),
                RPC$UserCredentials.newBuilder()
                                               .setUsername(
                                                       "someposixuser_in_tenant_" + tenantId)
                                               .addGroups("nobody")
                                               .setTenantDomain(tenantId)
                                               .build());
    }

    /**
     * Same credentials as createTenantUser but with a chosen client address, and without the
     * assertion on tenantId.
     */
    public static SimpleRpcCaller createTenantUserAtAddress(String tenantId,
            InetAddress address) {
        return new SimpleRpcCaller(ClientIdentity.createAnonymousForTesting(new InetSocketAddress(address, 123)),
                RPC$UserCredentials.newBuilder()
                                               .setUsername(
                                                       "someposixuser_in_tenant_" + tenantId)
                                               .addGroups("nobody")
                                               .setTenantDomain(tenantId)
                                               .build());
    }

    public static SimpleRpcCaller createTenantUserFromBytes(ByteString tenantId) {
        assert tenantId != null && !tenantId.isEmpty();
        // The tenant bytes are stored unchanged as the tenant domain, while the username embeds
        // their UTF-8 decoding, so bytes that are not valid UTF-8 keep an exact tenant but get an
        // altered username.
        return new SimpleRpcCaller(
                ClientIdentity.createAnonymousForTesting(),
                RPC$UserCredentials.newBuilder()
                        .setUsername("someposixuser_in_tenant_" + tenantId.toStringUtf8())
                        .addGroups("nobody")
                        .setTenantDomainBytes(tenantId)
                        .build());
    }

    /**
     * Create a user with random posix identity ("someposixuser", "nobody") and no
     * restrictions
     */
    public static SimpleRpcCaller createPosixUser() {
        ClientIdentity clientIdentity = ClientIdentity.createAnonymousForTesting();
        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                                               .setUsername("someposixuser")
                                               .addGroups("nobody")
                                               .build());
    }

    public static SimpleRpcCaller createUserWithGroups(ByteString tenant, ByteString user, ByteString... group) {
        assert user != null && !user.isEmpty();
        // An empty group list is allowed and leaves the credentials with no groups.
        RPC$UserCredentials$Builder userCredentials = RPC$UserCredentials.newBuilder()
                .setUsernameBytes(user);
        for (ByteString g : group) {
            userCredentials.addGroupsBytes(g);
        }
        // A null tenant leaves the tenant domain unset rather than empty-set.
        if (tenant != null) {
            userCredentials.setTenantDomainBytes(tenant);
        }

        // InetSocketAddress(0) is the wildcard address with port 0.
        ClientIdentity clientIdentity = ClientIdentity.createAnonymousForTesting(
                new InetSocketAddress(0));
        return new SimpleRpcCaller(clientIdentity, userCredentials.build());
    }

    /**
     * Only the access key id is set; username, groups and tenant come from nothing here.
     */
    public static RpcCaller createAccessKeyUser(ByteString accessKey) {
        return new SimpleRpcCaller(ClientIdentity.createAnonymousForTesting(),
                RPC$UserCredentials.newBuilder()
                        .setAccessKeyIdBytes(accessKey)
                        .build());
    }

    /**
     * Create a service user with the service credentials.
     */
    public static SimpleRpcCaller createServiceUser() {
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        return new SimpleRpcCaller(clientIdentity, SystemCredentials.SERVICE);
    }

    /**
     * Create a service user with random posix identity ("someposixuser", "nobody")
     * and no restrictions.
     */
    public static SimpleRpcCaller createServicePosixUser() {
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                                               .setUsername("someposixuser")
                                               .addGroups("nobody")
                                               .build());
    }

    /**
     * Create a service user with random posix identity ("someposixuser", "nobody")
     * in the given tenant.
     */
    public static SimpleRpcCaller createServiceTenantUser(String tenant) {
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                                               .setUsername("someposixuser")
                                               .addGroups("nobody")
                                               .setTenantDomain(tenant)
                                               .build());
    }

    /**
     * Create a service user with random posix identity ("someposixuser", "nobody")
     * and no restrictions and an IP address to delegate.
     */
    public static SimpleRpcCaller createServiceUserWithIp(String ip) {
        // The IP string is copied into the credentials as given; createAccessPredicate accepts a
        // delegated IP only when the client identity reports isService() or isX509Authenticated().
        ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                                               .setUsername("someposixuser")
                                               .addGroups("nobody")
                                               .setIpAddress(ip)
                                               .setTenantDomain("unused?")
                                               .build());
    }

    public static SimpleRpcCaller createUserWithIpAddress() {
        // Same credentials as createServiceUserWithIp, but on an anonymous identity; on the
        // address path the delegated IP is refused with AccessDeniedException unless that identity
        // reports service or X.509 authentication.
        ClientIdentity clientIdentity = ClientIdentity.createAnonymousForTesting();
        return new SimpleRpcCaller(clientIdentity,
                RPC$UserCredentials.newBuilder()
                                               .setUsername("someposixuser")
                                               .addGroups("nobody")
                                               .setIpAddress("203.0.113.5")
                                               .setTenantDomain("unused?")
                                               .build());
    }

    /**
     * Same as {@link #createServiceTenantUser(String)}.
     */
    public static SimpleRpcCaller createServiceUserInTenant(String tenant) {
        return createServiceTenantUser(tenant);
    }

    /**
     * The ClientIdentity is that of a service, but the credentials are of an user.
     */
    public static RpcCaller createServiceAccessKeyUser(
            ByteString accessKeyId) {
        return new SimpleRpcCaller(ClientIdentity.createForServiceForTesting(),
                RPC$UserCredentials.newBuilder()
                        .setAccessKeyIdBytes(accessKeyId)
                        .build());
    }

    /**
     * Create a trusted user with separate credentials and client identity.
     */
    public static SimpleRpcCaller createTrustedUser(RPC$UserCredentials credentials,
            ByteString clientCertId, ByteString clientCertSubject) {
        return new SimpleRpcCaller(ClientIdentity.createForTrustedClientWithHardRestrictionsTesting(clientCertId, clientCertSubject),
                credentials);
    }

    /**
     * Create an x.509 service user with separate credentials and client identity.
     */
    public static SimpleRpcCaller createX509ServiceUser(RPC$UserCredentials credentials) {
        return new SimpleRpcCaller(ClientIdentity.createForX509ServiceForTesting(),
                credentials);
    }

    /**
     * Package-visible; the address path passes this controller into AddressAccessPredicate.
     */
    final AccessChecker userDirectory;
    private final CertificateSubjectRepository certificateRepository;
    /**
     * Volatile so that a provider replaced by setCredentialsProvider becomes visible to threads
     * building predicates, without locking.
     */
    private volatile AccessKeyCredentialsProvider credentialsProvider;
    private final ClientAddressResolver addressResolver;

    public AccessController(AccessChecker userDirectory,
            CertificateSubjectRepository certificateRepository, AccessKeyCredentialsProvider credentialsProvider) {
        this.userDirectory = userDirectory;
        this.certificateRepository = certificateRepository;
        this.credentialsProvider = credentialsProvider;
        this.addressResolver = new ClientAddressResolver();
    }

    public void setCredentialsProvider(AccessKeyCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends TenantIdentity> Predicate<T> createFilter(RpcCall call) throws AccessDeniedException {
        // RpcCall is passed where an RpcCaller is expected, and the raw Predicate is returned
        // under the generic type, hence the unchecked suppression.
        return createAccessPredicate(call);
    }

    /**
     * Create an access predicate for the caller, based on its access key,
     * its certificate or its client address.
     */
    @SneakyThrows
    public Predicate createAccessPredicate(RpcCaller rpc) {
        // @SneakyThrows lets checked exceptions from the repository, the checks and the resolver
        // escape without being declared.
        ClientIdentity clientIdentity = rpc.getClientIdentity();

        // Authentication must have finished before any predicate is built.
        assert clientIdentity.getServiceType() != ClientIdentity.ServiceType.NOT_YET_AUTHENTICATED;

        // Delegation credentials with a non-user role must have been handled elsewhere before
        // reaching here.
        assert (rpc.getDelegationCredentials() == null)
                || Roles.isUserRole(rpc.getDelegationCredentials().getRoleBytes())
                : "Check against ManagementUserIdentityProvider first " + rpc.getDelegationCredentials();

        boolean hasDelegationCredentials = rpc.getDelegationCredentials() != null;
        // Short-circuiting keeps the provider from being consulted unless delegation credentials
        // exist with a non-empty access key id.
        boolean isDelegationCredentialsWithKey = hasDelegationCredentials &&
                !rpc.getDelegationCredentials().getAccessKeyId().isEmpty();
        boolean isPreAuthorized = isDelegationCredentialsWithKey &&
                AccessKeyChecks.isAccessKeyAuthorized(credentialsProvider,
                        rpc);

        if (isPreAuthorized) {
            // The key's own credentials decide the tenant, and neither certificate nor client
            // address is consulted on this path.
            RPC$UserCredentials delegatedUserCredentials = credentialsProvider.getCredentialsForAccessKey(
                    rpc.getDelegationCredentials().getAccessKeyId());
            AccessKeyChecks.checkCredentials(
                    rpc.getDelegationCredentials().getAccessKeyId(), delegatedUserCredentials);
            return AccessRestrictions.forTenant(delegatedUserCredentials.getTenantDomainBytes());
        } else if (clientIdentity.getX509Credentials() != null) {
            // A certificate that authentication marked invalid is rejected with EPERM before any
            // repository lookup.
            if (clientIdentity.getServiceType() == ClientIdentity.ServiceType.INVALID_CERTIFICATE) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                        "Access denied, invalid certificate not created by example_create_service");
            }

            assert clientIdentity.getServiceType() == ClientIdentity.ServiceType.CLIENT : clientIdentity.toString();
            assert clientIdentity.getX509Credentials().getCertificateFingerprint() != null : clientIdentity
                    .toString();
            // With CertificateSubjectCache as the repository, this throws until the cache has
            // applied its first stream response, and it returns null for an unknown fingerprint.
            CERTIFICATE$CertificateSubject subject = certificateRepository
                    .getSubject(clientIdentity.getX509Credentials().getCertificateFingerprint());

            // Host restrictions apply only when a subject record exists and lists hosts, and they
            // are checked against the socket's address, not any delegated IP.
            if (subject != null && subject.getRestrictToHostsCount() > 0) {
                X509Credentials.checkCertificateHostRestrictions(
                        clientIdentity.getClientAddress().getAddress(),
                        subject.getRestrictToHostsList().asByteStringList());
            }

            return buildRestrictions(clientIdentity.getServiceType(),
                    clientIdentity.getX509Credentials(),
                    subject);
        } else {
            // Only service or X.509-authenticated identities may name an IP in their delegation
            // credentials; any other caller doing so is denied.
            boolean isServiceWithTrustedClient = clientIdentity.isService() ||
                    clientIdentity.isX509Authenticated();
            if (!isServiceWithTrustedClient && hasDelegationCredentials &&
                    rpc.getDelegationCredentials().hasIpAddress())
                throw new AccessDeniedException("RPC access control: only services may delegate IP addresses");

            // Delegation credentials may be null here; the resolver receives both the socket
            // address and whatever was delegated.
            InetAddress ip = this.addressResolver.resolve(
                    clientIdentity.getClientAddress().getAddress(),
                    rpc.getDelegationCredentials());

            return new AddressAccessPredicate(this, ip);
        }
    }

    /**
     * With a subject record, each restrict-to entry that names a volume adds to the volume set,
     * even if it also names a tenant. An entry naming only a tenant adds to the tenant set, and an
     * entry naming neither is ignored. For example, [{tenant:a}, {tenant:a, volume:v}, {}] gives
     * tenants {a} and volumes {v}. A record with no entries gives two empty sets. Without a
     * record, the restrictions are read from the certificate's own subject instead.
     */
    public AccessRestrictions buildRestrictions(ClientIdentity.ServiceType serviceType,
            X509Credentials credentials, CERTIFICATE$CertificateSubject subject) {
        assert serviceType == ClientIdentity.ServiceType.CLIENT;

        Set tenants = Collections.emptySet();
        Set volumes = Collections.emptySet();
        if (subject != null) {
            for (CERTIFICATE$DelegationSubject delegationSubject : subject.getRestrictToSubjectsList()) {
                if (!delegationSubject.getVolume().isEmpty()) {
                    // Collections.emptySet() is immutable, so a HashSet replaces it before the
                    // first add; once filled, the set is no longer empty and is kept.
                    if (volumes.isEmpty()) {
                        volumes = new HashSet();
                    }

                    volumes.add(delegationSubject.getVolumeBytes());
                } else if (!delegationSubject.getTenant().isEmpty()) {
                    if (tenants.isEmpty()) {
                        tenants = new HashSet();
                    }

                    tenants.add(delegationSubject.getTenantBytes());
                }
            }
            return new AccessRestrictions(tenants, volumes);
        } else {
            return restrictionsFromCertificate(credentials);
        }
    }

    private static AccessRestrictions restrictionsFromCertificate(
            X509Credentials credentials) {
        // Fresh mutable sets are needed because the X509Credentials call fills them in place.
        Set certTenantRestrictions = new HashSet<>();
        Set certVolumeRestrictions = new HashSet<>();
        credentials.extractAccessRestrictionsFromCertificateSubject(
                certTenantRestrictions, certVolumeRestrictions);
        return new AccessRestrictions(certTenantRestrictions, certVolumeRestrictions);
    }
}
