/*
 * Translates between S3 permissions and grantees and the file system's access control lists.
 * Permission masks come from two fixed tables, one for folders and one for everything else.
 * effectiveMask folds an ACL's entries for one principal into a single allowed mask, and the allow
 * checks, permissionsFor and toGrantMap all build on it. grantsFromBits reads user, group and
 * other bits straight from an integer mode instead of from an ACL. The prebuilt owner and default
 * folder ACLs are shared protobuf messages.
 */
package com.peldavik.s3.acl;

import static com.peldavik.common.access.PrincipalUtils.ALL_USERS_SUFFIX;
import static com.peldavik.common.access.PrincipalUtils.AUTHENTICATED_USERS_SUFFIX;
import static com.peldavik.common.access.PrincipalUtils.GROUP;
import static com.peldavik.common.access.PrincipalUtils.OWNER;
import static com.peldavik.common.access.PrincipalUtils.PRINCIPAL_PREFIX;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$AceType;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.PredefinedGrantees;
import com.peldavik.s3.request2.Permission;
import com.peldavik.util.ByteStringUtil;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Conversion between S3 permissions and grantees and the access control
 * lists of the file system.
 */
public class AclUtils {
  /**
   * Returns a new builder on each call, bound to the given object type.
   */
  public static AclBuilder forType(ObjectType ft) {
    return new AclBuilder(ft);
  }

  final static ByteString allUsersPrincipal =
      PRINCIPAL_PREFIX.concat(ALL_USERS_SUFFIX);

  final static ByteString authenticatedUsersPrincipal =
      PRINCIPAL_PREFIX.concat(AUTHENTICATED_USERS_SUFFIX);

  final static int readAcpMask = 131208;
  final static int readMask = 131209;
  final static int writeAcpMask = 262416;
  final static int writeMask = 327958;
  /**
   * The read and write masks share no bits, so their sum is also their union: 131209 + 327958 =
   * 459167.
   */
  final static int fullControlMask = AclUtils.readMask + AclUtils.writeMask;

  // Permission bits for volumes and regular objects.
  private static final EnumMap regularPermissionBits =
      Maps.newEnumMap(ImmutableMap.of(Permission.FULL_CONTROL, fullControlMask,
          Permission.WRITE, writeMask, Permission.READ, readMask,
          Permission.WRITE_ACP, writeAcpMask, Permission.READ_ACP,
          readAcpMask));

  /**
   * Folder masks differ from the regular ones. Their FULL_CONTROL value equals
   * folderFullControlMask, which removeAllUsersFullControl matches exactly.
   */
  private static final EnumMap folderPermissionBits =
      Maps.newEnumMap(
          ImmutableMap.of(Permission.FULL_CONTROL, 459263,
              Permission.WRITE, 328054,
              Permission.READ, 131241,
              Permission.WRITE_ACP, 262448,
              Permission.READ_ACP, 131240));

  /**
   * Any type other than FOLDER, including REGULAR, uses the regular table. The looked-up value is
   * unboxed to an int.
   */
  public static int permissionMask(final ObjectType objectType,
      final Permission p) {
    if (objectType == ObjectType.FOLDER) {
      return (Integer) folderPermissionBits.get(p);
    } else {
      return (Integer) regularPermissionBits.get(p);
    }
  }

  private final static int folderFullControlMask = 459263;

  private final static int inheritFlags = 3;
  private final static int genericReadFlags = 1179776;

  private final static int genericWriteFlags = 786688;

  private final static GlobalTypes$AccessControlList$AccessControlEntry fullControlEntry =
      GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
          .setType(GlobalTypes$AccessControlList$AceType.ALLOW)
          .setPermissions(fullControlMask).build();

  /**
   * A single ALLOW entry for OWNER with the regular full-control mask. folderOwnerAcl below is the
   * same but uses the folder mask.
   */
  final static GlobalTypes$AccessControlList ownerAcl =
      GlobalTypes$AccessControlList.newBuilder().addEntries(
          fullControlEntry.toBuilder().setPrincipalBytes(OWNER))
          .build();

  private final static GlobalTypes$AccessControlList$AccessControlEntry folderFullControlEntry =
      GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
          .setType(GlobalTypes$AccessControlList$AceType.ALLOW)
          .setPermissions(folderFullControlMask).build();

  final static GlobalTypes$AccessControlList folderOwnerAcl =
      GlobalTypes$AccessControlList.newBuilder().addEntries(
          folderFullControlEntry.toBuilder().setPrincipalBytes(OWNER))
          .build();

  /**
   * Builds the principal for a user id by appending its UTF-8 bytes to PRINCIPAL_PREFIX.
   */
  static ByteString userPrincipal(final String id) {
    return PRINCIPAL_PREFIX.concat(ByteString.copyFromUtf8(id));
  }

  /**
   * With no qualifier the principal is the bare name. Otherwise it is "name@qualifier", for
   * example ("staff", "user1") gives "user1@staff".
   */
  private static ByteString principalBytes(final String qualifier,
      final String name) {
    if (qualifier == null) {
      return ByteString.copyFromUtf8(name);
    }
    return ByteString.copyFromUtf8(name + "@" + qualifier);
  }

  // Entries with flag 0x40 are the inherited (default) entries.
  public static final GlobalTypes$AccessControlList defaultFolderAcl =
      folderOwnerAcl.toBuilder()
          .addEntries(folderFullControlEntry.toBuilder()
              .setPrincipalBytes(OWNER).setFlags(inheritFlags))
          .addEntries(folderFullControlEntry.toBuilder()
              .setPrincipalBytes(GROUP).setFlags(0x40 | inheritFlags))
          .addEntries(folderFullControlEntry.toBuilder()
              .setPrincipalBytes(PRINCIPAL_PREFIX).setFlags(0x40 | inheritFlags))
          .addEntries(GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
              .setType(GlobalTypes$AccessControlList$AceType.ALLOW)
              .setFlags(0x40 | inheritFlags)
              .setPrincipalBytes(allUsersPrincipal)
              .setPermissions(folderFullControlMask))
          .build();


  /**
   * True only when every bit of the permission's mask is allowed, not just some of them. The
   * all-users principal begins with PRINCIPAL_PREFIX, so effectiveMask ignores the isGroup
   * argument and the 0x40 flag here.
   */
  public static boolean allUsersAllowed(Permission p,
      GlobalTypes$AccessControlList acl, ObjectType objectType) {
    int bits = permissionMask(objectType, p);
    int m = AclUtils.effectiveMask(acl, AclUtils.allUsersPrincipal, true);
    return (m & bits) == bits;
  }

  public static boolean authenticatedUsersAllowed(Permission p,
      GlobalTypes$AccessControlList acl, ObjectType objectType) {
    int bits = permissionMask(objectType, p);
    int m = AclUtils.effectiveMask(acl, AclUtils.authenticatedUsersPrincipal,
        true);
    return (m & bits) == bits;
  }

  /**
   * PRINCIPAL_PREFIX on its own serves as the owner's principal here. Like the other prefixed
   * principals, its 0x40 flag check is skipped.
   */
  public static boolean ownerAllowed(Permission p,
      GlobalTypes$AccessControlList acl, ObjectType objectType) {
    int m = AclUtils.effectiveMask(acl, PRINCIPAL_PREFIX, true);
    int bits = permissionMask(objectType, p);
    return (m & bits) == bits;
  }

  /**
   * Decides whether a grantee holds permission p by picking which principal bytes to look up, then
   * delegating to matchesGrant.
   */
  public static boolean isAllowed(String userName, final Grantee grantee,
      final Permission p, GlobalTypes$AccessControlList acl,
      ObjectType objectType) {
    // A grantee with no POSIX value whose value is "ANONYMOUS" is judged only by the all-users
    // entries.
    if (!grantee.hasPosixValue() && grantee.getValue().equals("ANONYMOUS")) {
      return allUsersAllowed(p, acl, objectType);
    }

    // When the requesting user is the grantee itself, both the bare POSIX name and the
    // "posix@value" form are accepted, and either one is enough.
    if (userName != null && grantee.hasPosixValue() && userName.equals(
        grantee.getValue())) {
      return
      // Check name
      matchesGrant(grantee, p, acl, objectType,
          principalBytes(null, grantee.getPosixValue()))
          ||
          // Check qualified name
          matchesGrant(grantee, p, acl, objectType, principalBytes(grantee
              .getValue(), grantee.getPosixValue()));
    } else {
      // Other grantees use "posix@value" when they have a POSIX value. Otherwise they use the
      // prefixed user principal built from their value.
      return matchesGrant(grantee, p, acl, objectType,
          grantee.hasPosixValue() ? principalBytes(grantee.getValue(),
              grantee.getPosixValue())
              : userPrincipal(grantee.getValue()));
    }
  }

  /**
   * Passes if either the grantee's own principal or the authenticated-users principal allows every
   * bit of p's mask.
   */
  private static boolean matchesGrant(final Grantee grantee, final Permission p,
      GlobalTypes$AccessControlList acl, final ObjectType objectType,
      final ByteString principalBytes) {
    // Grantees without a POSIX value are treated as groups. This decides which entries
    // effectiveMask considers for unprefixed principals.
    final boolean isGroup =
        !grantee.hasPosixValue() || (grantee.getType() == GranteeType.GROUP);
    final int bits = permissionMask(objectType, p);
    int m = AclUtils.effectiveMask(acl, principalBytes, isGroup);
    int m2 = AclUtils.effectiveMask(acl, authenticatedUsersPrincipal, isGroup);
    return ((m & bits) == bits) || ((m2 & bits) == bits);

  }

  public static boolean isAclEmpty(
      final GlobalTypes$AccessControlList acl) {
    return acl == null || acl.getEntriesList().isEmpty();
  }

  /**
   * Turns the non-DENY entries of acl into a map from permission to grantees. canonicalOwner
   * stands in for entries with no extractable id, and stringUtf8 names grantees whose principal
   * starts with GROUP.
   */
  public static EnumMap toGrantMap(GlobalTypes$AccessControlList acl,
      String canonicalOwner, String stringUtf8) {
    EnumMap grantMap = Maps.newEnumMap(Permission.class);
    for (GlobalTypes$AccessControlList$AccessControlEntry ace : acl
        .getEntriesList()) {
      if (ace.getType() == GlobalTypes$AccessControlList$AceType.DENY) {
        continue;
      }
      final ByteString aclEntryPrincipal = PrincipalUtils.extractId(
          ace.getPrincipalBytes());
      // An empty or missing extracted id falls back to canonicalOwner.
      final String id =
          ByteStringUtil.isNullOrEmpty(aclEntryPrincipal) ? canonicalOwner
              : aclEntryPrincipal.toStringUtf8();
      final Grantee grantee;
      // Entries flagged 0x40 become ID or GROUP grantees. A group whose name cannot be extracted
      // is skipped.
      if ((ace.getFlags() & 0x40) != 0) {
        if (ace.getPrincipalBytes().startsWith(PRINCIPAL_PREFIX)) {
          grantee = new Grantee(GranteeType.ID, id);
        } else if (ace.getPrincipalBytes().startsWith(GROUP)) {
          grantee = new Grantee(GranteeType.GROUP, id, stringUtf8);
        } else {
          final ByteString groupName =
              PrincipalUtils.extractName(ace.getPrincipalBytes());
          if (ByteStringUtil.isNullOrEmpty(groupName)) {
            continue;
          }
          grantee = new Grantee(GranteeType.GROUP, id, groupName.toStringUtf8());
        }
      } else {
        // Unflagged OWNER entries are skipped. Any other unflagged entry becomes a USER grantee,
        // or is skipped if no name can be extracted.
        if (ace.getPrincipalBytes().startsWith(OWNER)) {
          continue;
        }
        ByteString userName = PrincipalUtils.extractName(ace.getPrincipalBytes());
        if (ByteStringUtil.isNullOrEmpty(userName)) {
          continue;
        }
        grantee = new Grantee(GranteeType.USER, id, userName.toStringUtf8());
      }
      // Permissions come from the combined mask of every entry for this principal, not from this
      // entry alone, so repeated entries for one principal yield the same permissions.
      for (final Permission p : (Collection<Permission>) permissionsFor(acl,
          ace.getPrincipalBytes(), grantee.getType() != GranteeType.USER)) {
        if (grantMap.get(p) == null) {
          grantMap.put(p, Sets.newHashSet());
        }
        // The all-users and authenticated-users principals are recorded as the predefined grantees
        // rather than as the grantee built above.
        if (ace.getPrincipalBytes().equals(allUsersPrincipal)) {
          ((Set) grantMap.get(p)).add(PredefinedGrantees.ALL_USERS);
        } else if (ace.getPrincipalBytes()
            .equals(authenticatedUsersPrincipal)) {
          ((Set) grantMap.get(p)).add(PredefinedGrantees.AUTHENTICATED_USERS);
        } else {
          ((Set) grantMap.get(p)).add(grantee);
        }
      }
    }
    return grantMap;
  }

  /**
   * Reads two bits: 0x02 and 0x04 together give FULL_CONTROL, 0x02 alone WRITE, 0x04 alone READ,
   * and neither gives null. For example, bits 6 gives FULL_CONTROL.
   */
  public static Permission permissionFromAclBits(final int bits) {
    if ((bits & 0x02) == 0x02) {
      if ((bits & 0x04) == 0x04) {
        return Permission.FULL_CONTROL;
      } else {
        return Permission.WRITE;
      }
    }
    if ((bits & 0x04) == 0x04) {
      return Permission.READ;
    }
    return null;
  }

  /**
   * Same scheme with 0x80 for WRITE and 0x100 for READ. For example, 0x180 gives FULL_CONTROL and
   * 0x100 gives READ.
   */
  public static Permission permissionFromUserBits(final int bits) {
    // USR
    if ((bits & 0x80) == 0x80) {
      if ((bits & 0x100) == 0x100) {
        return Permission.FULL_CONTROL;
      } else {
        return Permission.WRITE;
      }
    } else {
      if ((bits & 0x100) == 0x100) {
        return Permission.READ;
      }
    }
    return null;
  }

  /**
   * Same scheme with 0x10 for WRITE and 0x20 for READ.
   */
  public static Permission permissionFromGroupBits(final int bits) {
    // GRP
    if ((bits & 0x10) == 0x10) {
      if ((bits & 0x20) == 0x20) {
        return Permission.FULL_CONTROL;
      } else {
        return Permission.WRITE;
      }
    } else {
      if ((bits & 0x20) == 0x20) {
        return Permission.READ;
      }
    }
    return null;
  }

  /**
   * Builds grants from three bit pairs: user (0x80/0x100, named stringUtf8), group (0x10/0x20,
   * named stringUtf81) and everyone as an ID grantee (0x02/0x04). Each class lands under at most
   * one permission. For example, 0x1A4 gives the user FULL_CONTROL, and both the group and the ID
   * grantee READ.
   */
  public static EnumMap grantsFromBits(final int startBits,
      final String stringUtf8, final String stringUtf81, final String id) {

    EnumMap grantMap = Maps.newEnumMap(Permission.class);

    int bits = startBits;

    // USR
    if ((bits & 0x80) == 0x80) {
      if ((bits & 0x100) == 0x100) {
        granteeSetFor(Permission.FULL_CONTROL, grantMap).add(
            new Grantee(GranteeType.USER, id, stringUtf8));
      } else {
        granteeSetFor(Permission.WRITE, grantMap).add(
            new Grantee(GranteeType.USER, id, stringUtf8));
      }
    } else {
      if ((bits & 0x100) == 0x100) {
        granteeSetFor(Permission.READ, grantMap).add(
            new Grantee(GranteeType.USER, id, stringUtf8));
      }
    }

    // GRP
    if ((bits & 0x10) == 0x10) {
      if ((bits & 0x20) == 0x20) {
        granteeSetFor(Permission.FULL_CONTROL, grantMap).add(
            new Grantee(GranteeType.GROUP, id, stringUtf81));
      } else {
        granteeSetFor(Permission.WRITE, grantMap).add(
            new Grantee(GranteeType.GROUP, id, stringUtf81));
      }
    } else {
      if ((bits & 0x20) == 0x20) {
        granteeSetFor(Permission.READ, grantMap).add(
            new Grantee(GranteeType.GROUP, id, stringUtf81));
      }
    }

    // ALL
    if ((bits & 0x02) == 0x02) {
      if ((bits & 0x04) == 0x04) {
        granteeSetFor(Permission.FULL_CONTROL, grantMap).add(
            new Grantee(GranteeType.ID, id));
      } else {
        granteeSetFor(Permission.WRITE, grantMap)
            .add(new Grantee(GranteeType.ID, id));
      }
    } else {
      if ((bits & 0x04) == 0x04) {
        granteeSetFor(Permission.READ, grantMap)
            .add(new Grantee(GranteeType.ID, id));
      }
    }
    return grantMap;

  }

  /**
   * Returns the set for p, creating and storing an empty one first if none exists.
   */
  private static Set granteeSetFor(final Permission p,
      final EnumMap<Permission, Set<Grantee>> grants) {
    Set grantees;
    if ((grantees = grants.get(p)) == null) {
      grantees = new HashSet();
      grants.put(p, grantees);
    }
    return grantees;
  }

  /**
   * FULL_CONTROL is returned alone when every bit is present. Otherwise, at most one of READ or
   * READ_ACP and at most one of WRITE or WRITE_ACP are added, with the broader one preferred. An
   * empty list means no match.
   */
  public static Collection permissionsFor(
      final GlobalTypes$AccessControlList acl,
                                          final ByteString principal,
                                          final boolean isGroup) {
    Collection<Permission> permissions = Lists.newArrayList();
    int mask = AclUtils.effectiveMask(acl, principal, isGroup);
    if ((mask & fullControlMask) == fullControlMask) {
      permissions.add(Permission.FULL_CONTROL);
      return permissions;
    }
    if ((mask & readMask) == readMask) {
      permissions.add(Permission.READ);
    } else if ((mask & readAcpMask) == readAcpMask) {
      permissions.add(Permission.READ_ACP);
    }

    if ((mask & writeMask) == writeMask) {
      permissions.add(Permission.WRITE);
    } else if ((mask & writeAcpMask) == writeAcpMask) {
      permissions.add(Permission.WRITE_ACP);
    }
    return permissions;
  }

  /**
   * Folds the entries for one principal into an allowed mask, in list order. Only allowed bits are
   * returned; the deny bits serve only to mask later ALLOW entries.
   */
  public static int effectiveMask(final GlobalTypes$AccessControlList acl,
      final ByteString principal,
                                  final boolean isGroup) {
    int deny = 0;
    int allow = 0;

    final boolean isGroupPrincipals =
        principal.equals(GROUP);
    // For GROUP, OWNER and any prefixed principal, entries match on the principal alone. For other
    // principals, an entry's 0x40 flag must also agree with isGroup.
    final boolean isUsersPrincipal =
        isGroupPrincipals
            || principal.equals(OWNER)
            || principal.startsWith(PRINCIPAL_PREFIX);
    for (GlobalTypes$AccessControlList$AccessControlEntry ace : acl
        .getEntriesList()) {
      if (!ace.getPrincipalBytes().equals(principal) || !isUsersPrincipal && (
          ((ace.getFlags()
              & 0x40) != 0) != isGroup)) {
        continue;
      }
      if (ace
          .getType() == GlobalTypes$AccessControlList$AceType.ALLOW) {
        // For the group principal a set POSIX access mask is used instead of
        // the entry's permissions.
        if (isGroupPrincipals && acl.getPosixAccessMask() != 0) {
          // The POSIX access mask is not filtered by earlier DENY entries.
          allow |= acl.getPosixAccessMask();
        } else {
          // A DENY only removes bits from ALLOW entries that come after it. For example, [DENY
          // 0x4, ALLOW 0x6] yields 0x2, while [ALLOW 0x6, DENY 0x4] yields 0x6.
          allow |= ace.getPermissions() & (~deny);
        }
      } else {
        deny |= ace.getPermissions();
      }
    }

    return allow;
  }

  /**
   * Removes only the first ALLOW entry for all users whose permissions exactly equal the folder
   * full-control mask. Returns whether one was removed.
   */
  public static boolean removeAllUsersFullControl(
      final GlobalTypes$AccessControlList$Builder acl) {
    for (int i = 0; i < acl.getEntriesList().size(); i++) {
      GlobalTypes$AccessControlList$AccessControlEntry ace = acl.getEntries(i);
      if (ace.getType() == GlobalTypes$AccessControlList$AceType.ALLOW
          && ace.getPermissions() == folderFullControlMask && ace
          .getPrincipalBytes().equals(allUsersPrincipal)) {
        // Returning right after the removal means the loop never reads an index shifted by
        // removeEntries.
        acl.removeEntries(i);
        return true;
      }
    }
    return false;
  }

}
