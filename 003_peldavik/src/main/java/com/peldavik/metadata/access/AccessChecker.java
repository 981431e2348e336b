package com.peldavik.metadata.access;

import lombok.SneakyThrows;

import com.google.common.net.InetAddresses;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.VolumeAccessResult;
import com.peldavik.authorization.X509Credentials;
import com.peldavik.common.access.CertificateSubjectCache;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.common.access.ResolvedHost;
import com.peldavik.common.access.UserConfigurationStream;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.CERTIFICATE$DelegationSubject;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$AceType;
import com.peldavik.proto.MRCDATAMODEL$FileRetentionLock;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RpcCall;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * File access control of the metadata service. An instance resolves the {@link AccessContext} of
 * a request (who the caller is, by service identity, access key, certificate or client address);
 * the static methods check POSIX permissions and NFSv4 ACLs of files against such a context.
 *
 * <p>Permissions are given as NFSv4 access mask bits: 0x1 read (list a directory), 0x2 write (add a
 * file to a directory), 0x4 append (add a subdirectory), 0x20 execute (search a directory), 0x40
 * delete a child. Files without ACL are checked against their POSIX mode: read needs r, execute x,
 * all other bits w.
 */
public class AccessChecker {

    static final ByteString ROOT = ByteString.copyFromUtf8("root");
    static final ByteString NOBODY = PrincipalUtils.DEFAULT_USER;
    /** The tenant of the S3 proxy's anonymous caller. */
    private static final ByteString ANONYMOUS_TENANT = ByteString.copyFromUtf8("ANONYMOUS");

    // NFSv4 ACE access mask bits
    static final int READ = 0x1;
    static final int WRITE = 0x2;
    static final int APPEND = 0x4;
    static final int EXECUTE = 0x20;
    static final int DELETE_CHILD = 0x40;
    /** The bits that change something: denied in snapshots. */
    private static final int CHANGING_BITS = WRITE | APPEND | DELETE_CHILD | 0x10 | 0x100 | 0x10000 | 0x40000
            | 0x80000;
    // NFSv4 ACE flags
    private static final int ACE_FILE_INHERIT = 0x1;
    private static final int ACE_DIRECTORY_INHERIT = 0x2;
    private static final int ACE_NO_PROPAGATE_INHERIT = 0x4;
    private static final int ACE_INHERIT_ONLY = 0x8;
    private static final int ACE_IDENTIFIER_GROUP = 0x40;

    private static final int MODE_STICKY = 0x200;
    private static final int MODE_PERMISSIONS = 07777;

    // open flags
    private static final int O_ACCMODE = 0x3;
    private static final int O_WRONLY = 0x1;
    private static final int O_RDWR = 0x2;
    private static final int O_APPEND = 0x8;
    private static final int O_TRUNC = 0x200;

    private final TenantAccessProvider tenants;
    private final CertificateSubjectCache certificates;
    private final UserConfigurationStream userConfigurations;

    public AccessChecker(TenantAccessProvider tenants, CertificateSubjectCache certificates,
            UserConfigurationStream userConfigurations) {
        this.tenants = tenants;
        this.certificates = certificates;
        this.userConfigurations = userConfigurations;
    }

    /**
     * The access context of a request on a volume.
     *
     * @param identity the connection's peer
     * @param call the call, for the delegated user credentials (may be null)
     * @param volumeUuid the volume (whoAmI passes the tenant domain here)
     * @param requestedVolume the volume as the request names it (uuid or name)
     * @param readOnly true if the request only reads
     * @param mirrored true if the volume is a mirror target: only services may change it
     * @param volumeIds the ids a certificate may restrict access by (volume uuid and name)
     */
    @SneakyThrows
    public AccessContext createContext(ClientIdentity identity, RpcCall call, ByteString volumeUuid,
            ByteString requestedVolume, boolean readOnly, boolean mirrored, Set volumeIds) {
        RPC$UserCredentials credentials = call == null ? null : call.getDelegationCredentials();
        InetAddress address = identity.getClientAddress() == null ? null
                : identity.getClientAddress().getAddress();
        switch (identity.getServiceType()) {
            case NOT_YET_AUTHENTICATED:
            case INVALID_CERTIFICATE:
            case REMOTE_NOT_IN_SERVICE_NETWORK:
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                        "access denied for %s", identity);
            default:
                break;
        }

        if (identity.isService()) {
            if (credentials != null && credentials.hasIpAddress()) {
                address = parseAddress(credentials.getIpAddress());
            }
            if (credentials == null || !credentials.hasUsername()) {
                return new AccessContext(ROOT, singleton(ROOT), new ArrayList<ByteString>(), address, true,
                        true, AccessContext.AuthSource.TRUSTED_SERVICE);
            }
            return userContext(credentials, tenantsOf(credentials), address, true,
                    AccessContext.AuthSource.TRUSTED_SERVICE);
        }

        if (mirrored && !readOnly) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                    "volume %s is a mirror target and can only be read", requestedVolume.toStringUtf8());
        }

        if (credentials != null && !credentials.getAccessKeyId().isEmpty()) {
            RPC$UserCredentials keyCredentials =
                    userConfigurations.getUserCredentials(credentials.getAccessKeyIdBytes());
            if (keyCredentials == null) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EACCES,
                        "unknown access key %s", credentials.getAccessKeyId());
            }
            return userContext(keyCredentials, tenantsOf(keyCredentials), address, false,
                    AccessContext.AuthSource.ACCESS_KEY);
        }

        X509Credentials certificate = identity.getX509Credentials();
        if (certificate != null) {
            return certificateContext(certificate, credentials, address, volumeUuid, readOnly, volumeIds);
        }

        // access by the client's address, within the networks of the tenant and volume
        ByteString tenant = credentials != null && credentials.hasTenantDomain()
                ? credentials.getTenantDomainBytes() : null;
        ResolvedHost host = tenants.resolveAccess(address, tenant, volumeUuid);
        if (host.isAccessDenied()) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EACCES,
                    "client address %s has no access to volume %s", address, requestedVolume.toStringUtf8());
        }
        if (host.isReadOnly() && !readOnly) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                    "client address %s has read-only access to volume %s", address,
                    requestedVolume.toStringUtf8());
        }
        AccessContext.AuthSource source =
                tenants.resolveAccess(address, tenant, null).getAccessState() == host.getAccessState()
                        ? AccessContext.AuthSource.TENANT_IP : AccessContext.AuthSource.VOLUME_IP;
        Set<ByteString> memberOf = new HashSet<>();
        for (Object t : tenants.getGroups(address)) {
            memberOf.add((ByteString) t);
        }
        if (tenant != null) {
            memberOf.add(tenant);
        }
        if (credentials == null || !credentials.hasUsername()) {
            return new AccessContext(NOBODY, singleton(NOBODY), memberOf, address, false, false, source);
        }
        return userContext(credentials, memberOf, address, false, source);
    }

    private AccessContext certificateContext(X509Credentials certificate, RPC$UserCredentials credentials,
            InetAddress address, ByteString volumeUuid, boolean readOnly, Set volumeIds)
            throws ErrorResponseException {
        ByteString volumeName = null;
        for (Object id : volumeIds) {
            if (!id.equals(volumeUuid)) {
                volumeName = (ByteString) id;
            }
        }
        if (certificate.hasVolumeAccess(volumeUuid, volumeName) == VolumeAccessResult.ACCESS_DENIED) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EACCES,
                    "certificate %s does not grant access to volume %s", certificate,
                    volumeName == null ? volumeUuid.toStringUtf8() : volumeName.toStringUtf8());
        }
        CERTIFICATE$CertificateSubject subject = certificates.getSubject(certificate.getCertificateFingerprint());
        Set<ByteString> memberOf = new HashSet<>();
        CERTIFICATE$DelegationSubject delegation = null;
        if (subject != null) {
            if (subject.getRestrictToHostsCount() > 0) {
                X509Credentials.checkCertificateHostRestrictions(address,
                        subject.getRestrictToHostsList().asByteStringList());
            }
            for (CERTIFICATE$DelegationSubject d : subject.getRestrictToSubjectsList()) {
                if (!d.getTenant().isEmpty()) {
                    memberOf.add(d.getTenantBytes());
                }
                if (!d.getVolume().isEmpty() && volumeIds.contains(d.getVolumeBytes())) {
                    delegation = d;
                }
            }
        }
        if (delegation != null) {
            if (delegation.getReadOnly() && !readOnly) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                        "certificate grants read-only access to the volume");
            }
            if (!delegation.getUser().isEmpty()) {
                List<ByteString> groups = new ArrayList<>(delegation.getGroupsList().asByteStringList());
                ByteString user = delegation.getUserBytes();
                return new AccessContext(user, groups, memberOf, address, user.equals(ROOT), false,
                        AccessContext.AuthSource.CERTIFICATE);
            }
        }
        if (credentials != null && credentials.hasUsername()) {
            memberOf.addAll(tenantsOf(credentials));
            return userContext(credentials, memberOf, address, false, AccessContext.AuthSource.CERTIFICATE);
        }
        return new AccessContext(NOBODY, singleton(NOBODY), memberOf, address, false, false,
                AccessContext.AuthSource.CERTIFICATE);
    }

    private AccessContext userContext(RPC$UserCredentials credentials, Collection<ByteString> memberOf,
            InetAddress address, boolean service, AccessContext.AuthSource source) {
        ByteString user = credentials.getUsernameBytes();
        List<ByteString> groups = new ArrayList<>(credentials.getGroupsList().asByteStringList());
        boolean privileged = user.equals(ROOT);
        if (!privileged && credentials.hasTenantDomain()) {
            privileged = tenants.isMember(credentials.getTenantDomainBytes(), user, groups);
        }
        return new AccessContext(user, groups, memberOf, address, privileged, service, source);
    }

    private static Collection<ByteString> tenantsOf(RPC$UserCredentials credentials) {
        List<ByteString> result = new ArrayList<>();
        if (credentials.hasTenantDomain() && !credentials.getTenantDomain().isEmpty()) {
            result.add(credentials.getTenantDomainBytes());
        }
        return result;
    }

    private static InetAddress parseAddress(String address) throws ErrorResponseException {
        try {
            return InetAddresses.forString(address);
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EACCES,
                    "invalid delegated address %s", address);
        }
    }

    private static List<ByteString> singleton(ByteString value) {
        List<ByteString> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    // ---------------------------------------------------------------- permission checks

    /** The subset of the requested permission bits (4/2/1) the context has on the file. */
    static int grantedBits(FileMetadataRecord file, AccessContext context, int requested) {
        if (context.isUser(ROOT)) {
            return requested;
        }
        GlobalTypes$AccessControlList acl = file.getAcl();
        int granted = 0;
        for (int bit = 1; bit != 0 && bit <= requested; bit <<= 1) {
            if ((requested & bit) == 0) {
                continue;
            }
            boolean allowed = acl != null && acl.getEntriesCount() > 0
                    ? aclAllows(acl, file, context, bit)
                    : (modeBits(file, context) & modeBit(bit)) != 0;
            if (allowed) {
                granted |= bit;
            }
        }
        return granted;
    }

    private static int modeBits(FileMetadataRecord file, AccessContext context) {
        int mode = file.getMode();
        if (context.isUser(file.getOwnerBytes())) {
            return (mode >> 6) & 7;
        }
        if (context.isInGroup(file.getGroupBytes())) {
            return (mode >> 3) & 7;
        }
        return mode & 7;
    }

    /** The POSIX mode bit (r 4, w 2, x 1) an access mask bit needs. */
    private static int modeBit(int aceBit) {
        switch (aceBit) {
            case READ:
                return 4;
            case EXECUTE:
                return 1;
            default:
                return 2;
        }
    }

    /** Evaluates the ACL entries in order: the first entry deciding the mask bit wins. */
    private static boolean aclAllows(GlobalTypes$AccessControlList acl, FileMetadataRecord file,
            AccessContext context, int mask) {
        for (GlobalTypes$AccessControlList$AccessControlEntry ace : acl.getEntriesList()) {
            if ((ace.getFlags() & ACE_INHERIT_ONLY) != 0 || (ace.getPermissions() & mask) == 0
                    || !matches(ace, file, context)) {
                continue;
            }
            return ace.getType() != GlobalTypes$AccessControlList$AceType.DENY;
        }
        return false;
    }

    private static boolean matches(GlobalTypes$AccessControlList$AccessControlEntry ace,
            FileMetadataRecord file, AccessContext context) {
        ByteString principal = ace.getPrincipalBytes();
        if (principal.equals(PrincipalUtils.EVERY_ONE_PRINCIPAL)) {
            return true;
        }
        if (principal.equals(PrincipalUtils.OWNER)) {
            return context.isUser(file.getOwnerBytes());
        }
        if (principal.equals(PrincipalUtils.GROUP)) {
            // "nobody" is the group of callers without one (the S3 proxy's anonymous caller and users
            // without groups): a file of that group has no owning group to grant to
            return !file.getGroupBytes().equals(NOBODY) && context.isInGroup(file.getGroupBytes());
        }
        if (principal.startsWith(PrincipalUtils.PRINCIPAL_PREFIX)) {
            ByteString id = PrincipalUtils.extractId(principal);
            // S3 groups: AllUsers is everyone, AuthenticatedUsers every caller with a user name but the S3
            // proxy's anonymous one
            if (id.equals(PrincipalUtils.ALL_USERS_SUFFIX)) {
                return true;
            }
            if (id.equals(PrincipalUtils.AUTHENTICATED_USERS_SUFFIX)) {
                return !context.isUser(NOBODY) && !context.getTenants().contains(ANONYMOUS_TENANT);
            }
            // S3 identity "s3:<canonical id>": the canonical id is the tenant (S3Principal)
            return context.isMemberOfTenant(id);
        }
        if ((ace.getFlags() & ACE_IDENTIFIER_GROUP) != 0) {
            return context.isInGroup(principal);
        }
        return context.isUser(principal);
    }

    private static ErrorResponseException denied(FileMetadataRecord file, int permission) {
        return new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EACCES,
                "permission %s denied on file %d", permissionString(permission), file.getId());
    }

    private static String permissionString(int permission) {
        return ((permission & READ) != 0 ? "r" : "-") + ((permission & CHANGING_BITS) != 0 ? "w" : "-")
                + ((permission & EXECUTE) != 0 ? "x" : "-") + " (0x" + Integer.toHexString(permission) + ")";
    }

    /** Throws EACCES unless the context has all the permission bits on the file. */
    public static void check(FileMetadataRecord file, AccessContext context, int permission)
            throws ErrorResponseException {
        if (grantedBits(file, context, permission) != permission) {
            throw denied(file, permission);
        }
    }

    public static void checkAccess(FileMetadataRecord file, AccessContext context, int permission)
            throws ErrorResponseException {
        check(file, context, permission);
    }

    /**
     * Read access (readOnly), or else the right to change the file's system attributes, which only
     * its owner and root have.
     */
    public static void checkAccess(FileMetadataRecord file, AccessContext context, boolean readOnly)
            throws ErrorResponseException {
        if (readOnly) {
            check(file, context, READ);
        } else {
            checkOwner(file, context);
        }
    }

    public static void checkReadAccess(FileMetadataRecord file, AccessContext context)
            throws ErrorResponseException {
        check(file, context, READ);
    }

    /** Search permission on a directory, needed to look up a name in it. */
    public static void checkLookupPermission(FileMetadataRecord directory, AccessContext context)
            throws ErrorResponseException {
        check(directory, context, EXECUTE);
    }

    /** Search permission on every directory of a resolved path (the last entry is the file itself). */
    @SneakyThrows
    public static void checkPath(List<FileMetadataRecord> pathEntries, AccessContext context) {
        for (int i = 0; i < pathEntries.size() - 1; i++) {
            FileMetadataRecord entry = pathEntries.get(i);
            if (entry != null && entry.getFileType() == FileType.DIRECTORY) {
                check(entry, context, EXECUTE);
            }
        }
    }

    /**
     * Checks an open: throws EACCES if none of the requested permissions is granted, and returns
     * whether all of them are (an open asking for read and write that may only read gets a
     * read-only capability).
     */
    public static boolean checkPermission(FileMetadataRecord file, AccessContext context, int permission)
            throws ErrorResponseException {
        int granted = grantedBits(file, context, permission);
        if (granted == 0 && permission != 0) {
            throw denied(file, permission);
        }
        return granted == permission;
    }

    /**
     * Removing or replacing a directory entry: delete-child and search permission on the parent, and with
     * the parent's sticky bit set, ownership of the entry or the parent.
     */
    public static void checkModifyEntry(FileMetadataRecord file, FileMetadataRecord parent,
            AccessContext context) throws ErrorResponseException {
        check(parent, context, DELETE_CHILD | EXECUTE);
        if ((parent.getMode() & MODE_STICKY) != 0 && !context.isUser(ROOT)
                && !context.isUser(file.getOwnerBytes()) && !context.isUser(parent.getOwnerBytes())) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "sticky directory %d: only the owner may remove file %d", parent.getId(), file.getId());
        }
    }

    /** Only the owner and root may change permissions, ACLs and system attributes. */
    public static void checkOwner(FileMetadataRecord file, AccessContext context) throws ErrorResponseException {
        if (!context.isUser(ROOT) && !context.isUser(file.getOwnerBytes())) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "only the owner may change file %d", file.getId());
        }
    }

    /** The owner may extend a retention period; only root may shorten it. */
    public static void checkTimestampAccess(FileMetadataRecord file, AccessContext context, long timestampS)
            throws ErrorResponseException {
        checkOwner(file, context);
        MRCDATAMODEL$FileRetentionLock lock = file.getFileRetentionLock();
        if (lock != null && timestampS < lock.getRetentionTimestampS() && !context.isUser(ROOT)) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EPERM,
                    "retention of file %d can only be extended", file.getId());
        }
    }

    /** Sets the ACL; its POSIX access mask, if given, becomes the permission bits of the mode. */
    public static void applyAccessControlList(FileMetadataRecord file, GlobalTypes$AccessControlList acl) {
        file.setAcl(acl);
        if (acl.hasPosixAccessMask()) {
            file.setMode((file.getMode() & ~0777) | (acl.getPosixAccessMask() & 0777));
        }
    }

    /**
     * The ACL a new file or directory inherits from its parent's inheritable entries, or null if
     * there are none.
     */
    public static GlobalTypes$AccessControlList getInheritedAcl(FileMetadataRecord parent, int mode,
            FileType type) {
        GlobalTypes$AccessControlList parentAcl = parent.getAcl();
        if (parentAcl == null) {
            return null;
        }
        boolean directory = type == FileType.DIRECTORY;
        GlobalTypes$AccessControlList$Builder acl = GlobalTypes$AccessControlList.newBuilder();
        for (GlobalTypes$AccessControlList$AccessControlEntry ace : parentAcl.getEntriesList()) {
            int flags = ace.getFlags();
            // a file-inheriting entry passes through a new subdirectory as inherit-only
            boolean fileOnly = directory && (flags & ACE_DIRECTORY_INHERIT) == 0
                    && (flags & ACE_FILE_INHERIT) != 0 && (flags & ACE_NO_PROPAGATE_INHERIT) == 0;
            if (!fileOnly && (flags & (directory ? ACE_DIRECTORY_INHERIT : ACE_FILE_INHERIT)) == 0) {
                continue;
            }
            int inherited = fileOnly ? flags | ACE_INHERIT_ONLY : flags & ~ACE_INHERIT_ONLY;
            if (!directory || (flags & ACE_NO_PROPAGATE_INHERIT) != 0) {
                inherited &= ~(ACE_FILE_INHERIT | ACE_DIRECTORY_INHERIT | ACE_NO_PROPAGATE_INHERIT);
            }
            acl.addEntries(ace.toBuilder().setFlags(inherited));
        }
        if (acl.getEntriesCount() == 0) {
            return null;
        }
        acl.setPosixAccessMask(mode & 0777);
        return acl.build();
    }

    /** The mode of a new file: with an inherited ACL the umask does not apply. */
    public static int computeCreateMode(GlobalTypes$AccessControlList inheritedAcl, int mode, int umask) {
        return inheritedAcl != null ? mode & MODE_PERMISSIONS : mode & MODE_PERMISSIONS & ~umask;
    }

    /** The permission bits an open needs, from its flags (truncate and append need write). */
    public static int toAccessMode(int flags) {
        int mode;
        // O_RDONLY 0, O_WRONLY 1, O_RDWR 2
        switch (flags & O_ACCMODE) {
            case O_WRONLY:
                mode = WRITE;
                break;
            case O_RDWR:
                mode = READ | WRITE;
                break;
            default:
                mode = READ;
                break;
        }
        if ((flags & (O_TRUNC | O_APPEND)) != 0) {
            mode |= WRITE;
        }
        return mode;
    }
    // ---------------------------------------------------------------- snapshots

    /** Snapshots are read-only: anything but reading fails with EROFS. */
    public static void checkSnapshotAccess(int permission) throws ErrorResponseException {
        if ((permission & CHANGING_BITS) != 0) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                    "snapshots are read-only (requested %s)", permissionString(permission));
        }
    }
    /** The snapshots directory itself takes no new entries. */
    public static void checkReservedDirectory(int permission) throws ErrorResponseException {
        if ((permission & CHANGING_BITS) != 0) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                    "the snapshots directory is read-only");
        }
    }

    public static void failSnapshotModification() throws ErrorResponseException {
        throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS, "snapshots cannot be modified");
    }

    public static void failSnapshotNamespaceChange() throws ErrorResponseException {
        throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EROFS,
                "entries of snapshots cannot be created, renamed or removed");
    }
    @SneakyThrows
    public static void denySnapshotAttributeChange() {
        failSnapshotModification();
    }

    // ---------------------------------------------------------------- stat

    /** The stat of a file as the context sees it (the file's own snapshot version). */
    public static MRCLOWLEVEL$Stat buildStat(FileMetadataRecord file, AccessContext context,
            boolean includePosixAttrs, boolean includeXAttrs, boolean includeAcl) {
        return file.toStat(0, includePosixAttrs, includeXAttrs, includeAcl);
    }

    public static MRCLOWLEVEL$Stat buildStat(FileMetadataRecord file, AccessContext context) {
        return buildStat(file, context, true, true, true);
    }

    public static MRCLOWLEVEL$Stat toStat(FileMetadataRecord file, AccessContext context) {
        return buildStat(file, context, true, true, true);
    }
}
