/*
 * Holds an owner grantee and, per permission, an insertion-ordered set of grantees. Each
 * constructor fills them from a different source: an existing map, the grant or canned-ACL
 * headers, a form's canned ACL, or an XML request body. Invalid input ends as an S3Exception,
 * thrown unchecked through sneakyThrow where the constructor declares none. resolveGrantees later
 * turns e-mail grantees into canonical ids through a UserStore2, and equals compares owner and
 * grants.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.CannedAcl;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.PredefinedGrantees;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.util.XmlUtil;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The S3 access control policy of a bucket or object: its owner and the grantees of each
 * permission. It is read from an AccessControlPolicy document, from the x-amz-acl or
 * x-amz-grant-* request headers, or from the file system ACL.
 */
public class AccessPolicy {
    private static final String CANNED_ACL_HEADER = "x-amz-acl";
    private static final String GRANT_HEADER_PREFIX = "x-amz-grant-";

    private Grantee owner;
    /**
     * The EnumMap keeps permissions in declaration order, the order in which getGrants, toString
     * and the ACL XML list them.
     */
    private final EnumMap<Permission, Set<Grantee>> grants = new EnumMap<>(Permission.class);

    /** Policy with the given owner and grants, e.g. as read from the file system. */
    public AccessPolicy(Grantee owner, Map<Permission, Set<Grantee>> grants) {
        this.owner = owner;
        if (grants != null) {
            for (Map.Entry<Permission, Set<Grantee>> e : grants.entrySet()) {
                // Null or empty sets are left out, so hasGrant is false for them and the policy
                // equals one without that permission.
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    // Each set is copied, so later changes to the caller's sets do not reach this
                    // policy.
                    this.grants.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
                }
            }
        }
    }

    /**
     * The policy a request asks for in its headers: the x-amz-grant-* headers, else the canned
     * ACL of x-amz-acl, else "private". The owner is the requesting user.
     */
    public AccessPolicy(S3Principal user, Map headers) {
        this.owner = new Grantee(GranteeType.ID, user.getCanonicalId());
        boolean explicit = false;
        for (Permission p : Permission.values()) {
            // The header name is derived from the permission name, e.g. READ_ACP gives
            // x-amz-grant-read-acp.
            String value = (String) headers.get(GRANT_HEADER_PREFIX + p.name().toLowerCase().replace('_', '-'));
            if (!Strings.isNullOrEmpty(value)) {
                explicit = true;
                // One header may list several grantees, e.g. id="a", id="b" gives two ID grantees
                // for that permission.
                for (String grant : value.split(",")) {
                    addGrant(p, parseHeaderGrantee(grant.trim()));
                }
            }
        }
        // Any non-empty grant header overrides x-amz-acl completely; with neither present the
        // policy is private.
        if (!explicit) {
            String canned = (String) headers.get(CANNED_ACL_HEADER);
            CannedAcl acl = Strings.isNullOrEmpty(canned) ? CannedAcl.PRIVATE : CannedAcl.fromString(canned);
            if (acl == null) {
                // sneakyThrow lets the checked S3Exception leave this constructor, which declares
                // no exceptions.
                throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
            }
            applyCanned(acl, user.getCanonicalId());
        }
    }

    public AccessPolicy(Map headers, S3Principal user) {
        this(user, headers);
    }

    /** The policy of a form upload: the canned ACL of its form, owned by the uploading user. */
    public AccessPolicy(S3Principal user, CannedAcl cannedAcl) {
        this.owner = new Grantee(GranteeType.ID, user.getCanonicalId());
        applyCanned(cannedAcl == null ? CannedAcl.PRIVATE : cannedAcl, user.getCanonicalId());
    }

    /** The policy in the AccessControlPolicy document of the request body. */
    public AccessPolicy(AuthContext request) throws S3Exception {
        try (InputStream body = request.getBody()) {
            Element root = XmlUtil.parse(body).getDocumentElement();
            if (!XmlElement.ACCESS_CONTROL_POLICY.matches(root.getNodeName())) {
                throw new S3Exception(S3ErrorCode.MalformedXML);
            }
            NodeList owners = root.getElementsByTagName(XmlElement.OWNER.toString());
            String ownerId = owners.getLength() == 0 ? null : childText((Element) owners.item(0), XmlElement.ID.toString());
            // Without an Owner ID in the document, the requesting principal becomes the owner.
            this.owner = new Grantee(GranteeType.ID,
                    Strings.isNullOrEmpty(ownerId) ? request.getPrincipal().getCanonicalId() : ownerId);
            NodeList grantList = root.getElementsByTagName(XmlElement.GRANT.toString());
            // The count is checked before any grant is read, so an oversized list fails as
            // InvalidArgument without its grants being parsed.
            if (grantList.getLength() > S3Limits.maxGrantCount.get()) {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
            for (int i = 0; i < grantList.getLength(); i++) {
                Element grant = (Element) grantList.item(i);
                // A Grant without a Grantee gives null here; childText then throws, and the
                // generic catch turns that into MalformedXML, as it does for a permission name
                // that valueOf rejects.
                Element grantee = (Element) grant.getElementsByTagName(XmlElement.GRANTEE.toString()).item(0);
                Permission permission = Permission.valueOf(childText(grant, XmlElement.PERMISSION.toString()));
                String id = childText(grantee, XmlElement.ID.toString());
                String email = childText(grantee, "EmailAddress");
                String uri = childText(grantee, "URI");
                // ID takes precedence over EmailAddress, and EmailAddress over URI; a grantee with
                // none of them is malformed.
                if (!Strings.isNullOrEmpty(id)) {
                    addGrant(permission, new Grantee(GranteeType.ID, id));
                } else if (!Strings.isNullOrEmpty(email)) {
                    addGrant(permission, new Grantee(GranteeType.EMAIL_ADDRESS, email));
                } else if (!Strings.isNullOrEmpty(uri)) {
                    addGrant(permission, predefined(uri));
                } else {
                    throw new S3Exception(S3ErrorCode.MalformedXML);
                }
            }
        } catch (S3Exception e) {
            // Rethrown unchanged so that its own code, such as InvalidArgument from the limit or
            // from predefined, is not replaced by the MalformedXML of the next catch.
            throw e;
        } catch (Exception e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
    }

    public Grantee getOwner() {
        return owner;
    }

    /**
     * Whether the policy is canonicalId's alone: owned by it and granting nothing to anyone else
     * (a file created by that owner already carries such an ACL).
     */
    public boolean isOwner(String canonicalId) {
        // With owner "abc" and only FULL_CONTROL granted to ID "abc" the result is true; also
        // granting READ to the AllUsers group makes it false, because that grantee's value is the
        // group URI. Only values are compared, not grantee types.
        if (owner == null || !Objects.equals(owner.getValue(), canonicalId)) {
            return false;
        }
        for (Set<Grantee> set : grants.values()) {
            for (Grantee g : set) {
                if (!Objects.equals(g.getValue(), canonicalId)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasGrant(Permission permission) {
        Set<Grantee> set = grants.get(permission);
        return set != null && !set.isEmpty();
    }

    public void addGrant(Permission permission, Grantee grantee) {
        // A grantee that is equal to one already in the set is not added again, and insertion
        // order is preserved.
        grants.computeIfAbsent(permission, p -> new LinkedHashSet<>()).add(grantee);
    }

    /** The grantees of each permission that has any. */
    public Map<Permission, Set<Grantee>> getGrants() {
        // Returns the policy's own map, not a copy, so changes made through it alter this policy.
        return grants;
    }

    /**
     * Replaces e-mail grantees by the canonical id of the user with that address.
     */
    public void resolveGrantees(UserStore2 users) throws S3Exception {
        for (Set<Grantee> set : grants.values()) {
            // Iterates over an array copy because the set is changed inside the loop; removing
            // from the LinkedHashSet while iterating it directly would throw
            // ConcurrentModificationException.
            for (Grantee g : set.toArray(new Grantee[0])) {
                if (g.getType() == GranteeType.EMAIL_ADDRESS) {
                    String id = users.lookupUserName(g.getValue());
                    if (Strings.isNullOrEmpty(id)) {
                        throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
                    }
                    set.remove(g);
                    // The replacement moves to the end of the set's order; if that ID is already
                    // granted, the two become a single entry.
                    set.add(new Grantee(GranteeType.ID, id));
                }
            }
        }
    }

    public void applyUsers(UserStore2 users) throws S3Exception {
        resolveGrantees(users);
    }

    private void applyCanned(CannedAcl acl, String canonicalId) {
        for (Permission p : Permission.values()) {
            // CannedAcl gives the grantees for each permission from the owner's id; null means
            // that permission gets none.
            Set<Grantee> set = acl.getGrants(p, canonicalId);
            if (set != null) {
                for (Grantee g : set) {
                    addGrant(p, g);
                }
            }
        }
    }

    /** One grantee of an x-amz-grant-* header: id="...", emailAddress="..." or uri="...". */
    private static Grantee parseHeaderGrantee(String grant) {
        int eq = grant.indexOf('=');
        // eq <= 0 covers both a missing '=' and an empty grantee type such as ="abc".
        if (eq <= 0) {
            throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
        }
        String type = grant.substring(0, eq).trim();
        // Every double quote is removed, so id="abc" and id=abc give the same value abc.
        String value = grant.substring(eq + 1).trim().replace("\"", "");
        switch (type.toLowerCase()) {
            case "id":
                return new Grantee(GranteeType.ID, value);
            case "emailaddress":
                return new Grantee(GranteeType.EMAIL_ADDRESS, value);
            case "uri":
                return predefined(value);
            default:
                throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
        }
    }

    private static Grantee predefined(String uri) {
        // Only these three group URIs are accepted, and the shared constant is returned rather
        // than a new Grantee.
        for (Grantee g : new Grantee[] {PredefinedGrantees.ALL_USERS,
                PredefinedGrantees.AUTHENTICATED_USERS, PredefinedGrantees.LOG_DELIVERY}) {
            if (g.getValue().equals(uri)) {
                return g;
            }
        }
        throw sneakyThrow(new S3Exception(S3ErrorCode.InvalidArgument));
    }

    private static String childText(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        // getElementsByTagName searches all descendants, so the first match in document order
        // counts, even when nested deeper; its text is trimmed.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessPolicy)) {
            return false;
        }
        AccessPolicy other = (AccessPolicy) o;
        // Grant sets are compared as sets, so the order in which grantees were added does not
        // matter.
        return Objects.equals(owner, other.owner) && grants.equals(other.grants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, grants);
    }

    @Override
    public String toString() {
        return "owner=" + owner + ", grants=" + grants;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erased, so the exception is thrown as it is; callers write
        // throw sneakyThrow(...) so the compiler sees that the statement never completes.
        throw (T) t;
    }
}
