package com.peldavik.metadata.access;

import com.google.protobuf.ByteString;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Who performs a file system operation on a volume: the user and groups file permissions are
 * checked for, the tenants the caller belongs to, the client address and how the caller was
 * authenticated. Built per request by {@link AccessChecker}.
 */
public class AccessContext {

    /** How the caller's identity was established (reported by whoAmI). */
    public enum AuthSource {
        TRUSTED_SERVICE,
        CERTIFICATE,
        ACCESS_KEY,
        TENANT_IP,
        VOLUME_IP,
        UNKNOWN
    }

    private final ByteString user;
    private final List<ByteString> groups;
    private final Collection<ByteString> tenants;
    private final InetAddress clientAddress;
    private final boolean privileged;
    private final boolean service;
    private final AuthSource authSource;

    public AccessContext(ByteString user, List<ByteString> groups, Collection<ByteString> tenants,
            InetAddress clientAddress, boolean privileged, boolean service, AuthSource authSource) {
        this.user = user;
        this.groups = groups == null ? Collections.<ByteString>emptyList() : groups;
        this.tenants = tenants == null ? Collections.<ByteString>emptyList() : tenants;
        this.clientAddress = clientAddress;
        this.privileged = privileged;
        this.service = service;
        this.authSource = authSource;
    }

    /** A privileged system context for the given client address (e.g. stats built for services). */
    public static AccessContext forAddress(InetAddress clientAddress) {
        return new AccessContext(AccessChecker.ROOT, Collections.singletonList(AccessChecker.ROOT),
                Collections.<ByteString>emptyList(), clientAddress, true, true, AuthSource.TRUSTED_SERVICE);
    }

    public ByteString getUser() {
        return user;
    }

    public ByteString getUserBytes() {
        return user;
    }

    public ByteString getUsername() {
        return user;
    }

    public ByteString getUserName() {
        return user;
    }

    /** The owner new files and directories get. */
    public ByteString getOwner() {
        return user;
    }

    public List<ByteString> getGroups() {
        return groups;
    }

    /** The primary group: the group new files and directories get. */
    public ByteString getGroup() {
        return groups.isEmpty() ? AccessChecker.NOBODY : groups.get(0);
    }
    public Collection<ByteString> getTenants() {
        return tenants;
    }

    public Collection<ByteString> getTenantMembership() {
        return tenants;
    }

    public boolean isMemberOfTenant(ByteString tenant) {
        return privileged || tenants.contains(tenant);
    }
    public boolean isPrivileged() {
        return privileged;
    }

    public boolean hasPrivilegedAccess() {
        return privileged;
    }

    /** True if the caller is a service of this system (they record no access times). */
    public boolean isService() {
        return service;
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    public AuthSource getAuthenticationSource() {
        return authSource;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public InetAddress getPeerAddress() {
        return clientAddress;
    }

    /** The client's address, by which file placement chooses nearby devices. */
    public InetAddress getClientInfo() {
        return clientAddress;
    }

    /** True if the user is the given one, or one of the groups is the given one. */
    boolean isUser(ByteString name) {
        return user != null && user.equals(name);
    }

    boolean isInGroup(ByteString group) {
        return groups.contains(group);
    }

    @Override
    public String toString() {
        return "AccessContext(" + (user == null ? "-" : user.toStringUtf8()) + ", groups " + groups.size()
                + ", " + authSource + (privileged ? ", privileged" : "") + ")";
    }
}
