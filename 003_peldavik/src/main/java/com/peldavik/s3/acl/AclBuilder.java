package com.peldavik.s3.acl;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$AceType;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.PredefinedGrantees;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.Permission;

import java.util.Map;
import java.util.Set;

/**
 * Builds the file system ACL of an object or folder from S3 grants. It starts with full control
 * for the file's owner; each grant adds an allow entry with the permission's mask for the
 * grantee's principal. Folder entries are inherited by what is created in the folder.
 */
public class AclBuilder {
    private static final int GROUP_FLAG = 0x40;
    private static final int INHERIT_FLAGS = 3;

    private final ObjectType type;
    private final GlobalTypes$AccessControlList$Builder acl;
    private Grantee owner;

    AclBuilder(ObjectType type) {
        this.type = type;
        this.acl = (type == ObjectType.FOLDER ? AclUtils.folderOwnerAcl : AclUtils.ownerAcl).toBuilder();
    }

    public AclBuilder grant(Permission permission, Grantee grantee) {
        ByteString principal;
        int flags = 0;
        switch (grantee.getType()) {
            case USER:
                principal = ByteString.copyFromUtf8(grantee.getPosixValue() + "@" + grantee.getValue());
                break;
            case GROUP:
                principal = ByteString.copyFromUtf8(grantee.getPosixValue() + "@" + grantee.getValue());
                flags = GROUP_FLAG;
                break;
            case URI:
                if (grantee.equals(PredefinedGrantees.ALL_USERS)) {
                    principal = AclUtils.allUsersPrincipal;
                } else if (grantee.equals(PredefinedGrantees.AUTHENTICATED_USERS)) {
                    principal = AclUtils.authenticatedUsersPrincipal;
                } else {
                    // other groups have no file system principal
                    return this;
                }
                flags = GROUP_FLAG;
                break;
            case ID:
                // an object's owner is the bare prefix, as AclUtils reads it (ownerAllowed, toGrantMap) and
                // as an uploaded object inherits it: the file's owner, not every user of the owner's account
                principal = type != ObjectType.FOLDER && grantee.equals(owner) ? PrincipalUtils.PRINCIPAL_PREFIX
                        : AclUtils.userPrincipal(grantee.getValue());
                flags = GROUP_FLAG;
                break;
            default:
                // e-mail grantees are resolved to ids before they reach the file system
                throw new IllegalArgumentException("Grantee cannot be stored: " + grantee);
        }
        if (type == ObjectType.FOLDER) {
            flags |= INHERIT_FLAGS;
        }
        acl.addEntries(GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
                .setType(GlobalTypes$AccessControlList$AceType.ALLOW)
                .setPrincipalBytes(principal)
                .setFlags(flags)
                .setPermissions(AclUtils.permissionMask(type, permission)));
        return this;
    }

    public AclBuilder grantAll(AccessPolicy policy) {
        owner = policy.getOwner();
        for (Map.Entry<Permission, Set<Grantee>> e : policy.getGrants().entrySet()) {
            for (Grantee g : e.getValue()) {
                grant(e.getKey(), g);
            }
        }
        return this;
    }

    public GlobalTypes$AccessControlList build() {
        return acl.build();
    }

    /** The grants of a file system ACL as a policy owned by canonicalOwner. */
    @SuppressWarnings("unchecked")
    public static AccessPolicy toPolicy(GlobalTypes$AccessControlList acl, String canonicalOwner) {
        return new AccessPolicy(new Grantee(GranteeType.ID, canonicalOwner),
                (Map<Permission, Set<Grantee>>) AclUtils.toGrantMap(acl, canonicalOwner, canonicalOwner));
    }
}
