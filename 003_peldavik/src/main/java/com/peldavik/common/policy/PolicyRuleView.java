/*
 * Each getter builds a fresh list by running every stored rule through applies with what it knows
 * of the subject. Parts it does not know are passed as null, and a scope that sets such a part
 * then rejects the rule. So tenant and volume lookups return only rules without file or client
 * parts, and file lookups add file-filtered rules. Client lookups take the volume and file
 * properties from the client's own scope, so they can return every kind.
 */
package com.peldavik.common.policy;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.PathResolver;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.POLICIESDATAMODEL$FileFilter;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL$XAttr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Resolves which policy rules apply to a subject. A rule applies when every part its scope sets
 * matches: the tenants, the volumes, the file filter and the client; a global rule applies to
 * everything. Rules are returned in their stored order, disabled ones included.
 */
public class PolicyRuleView {

    /**
     * The list of the PolicyViewSource that made this view, held without a copy; nothing here
     * changes it.
     */
    private final List<POLICIESDATAMODEL$PolicyRule> rules;

    PolicyRuleView(List<POLICIESDATAMODEL$PolicyRule> rules) {
        this.rules = rules;
    }

    public List<POLICIESDATAMODEL$PolicyRule> getGlobalRules() {
        return select(null, null, null);
    }

    public List<POLICIESDATAMODEL$PolicyRule> getTenantRules(TenantIdentity tenant) {
        return select(tenant, null, null);
    }

    /**
     * The same lookup as getTenantRules: the identity is matched by tenant id against a scope's
     * tenants and by UUID against its volumes.
     */
    public List<POLICIESDATAMODEL$PolicyRule> getVolumeRules(TenantIdentity volume) {
        return select(volume, null, null);
    }

    public List<POLICIESDATAMODEL$PolicyRule> getFileRules(FileProperties file) {
        // No client is passed, so a rule whose scope sets a client part never applies to a file.
        return select(file.getContext(), file, null);
    }

    public List<POLICIESDATAMODEL$PolicyRule> getClientRules(PathResolver client) {
        // The client's scope serves as both the volume and the file, so file filters are checked
        // against it.
        return select(client.getScope().getContext(), client.getScope(), client);
    }

    private List<POLICIESDATAMODEL$PolicyRule> select(TenantIdentity volume, FileProperties file, PathResolver client) {
        List<POLICIESDATAMODEL$PolicyRule> result = new ArrayList<>();
        for (POLICIESDATAMODEL$PolicyRule rule : rules) {
            if (applies(rule.getScope(), volume, file, client)) {
                result.add(rule);
            }
        }
        return result;
    }

    static boolean applies(POLICIESDATAMODEL$PolicyScope scope, TenantIdentity volume, FileProperties file,
            PathResolver client) {
        // Global is checked before anything else, so it wins even when the scope also lists
        // tenants or a file filter.
        if (scope.getGlobal()) {
            return true;
        }
        // An empty tenant list places no restriction, but a set list rejects the rule when no
        // volume is known.
        if (scope.getTenantIdCount() > 0
                && (volume == null || !scope.getTenantIdList().asByteStringList().contains(volume.getTenantIdBytes()))) {
            return false;
        }
        if (scope.getVolumeUuidCount() > 0
                && (volume == null || !scope.getVolumeUuidList().asByteStringList().contains(volume.getUuidBytes()))) {
            return false;
        }
        if (scope.hasFile() && (file == null || !matches(scope.getFile(), file))) {
            return false;
        }
        // A client part with no types and no networks only requires that a client be known.
        if (scope.hasClient()) {
            if (client == null || (scope.getClient().getClientTypeCount() > 0
                    && !scope.getClient().getClientTypeList().contains(client.getClientType()))) {
                return false;
            }
            if (scope.getClient().getNetworkCount() > 0 && !inNetworks(scope.getClient().getNetworkList(), client)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(POLICIESDATAMODEL$FileFilter filter, FileProperties file) {
        // Pattern.matches compiles the regex on every call and must match the whole name, so "a.*"
        // matches "abc" but "b" does not.
        if (filter.hasNameRegex() && !Pattern.matches(filter.getNameRegex(), file.getName().toStringUtf8())) {
            return false;
        }
        if (filter.hasOwner() && !filter.getOwnerBytes().equals(file.getOwner())) {
            return false;
        }
        // Both size bounds are inclusive: with a minimum of 1024, a 1024-byte file passes and a
        // 1023-byte one fails.
        if ((filter.hasMinSizeBytes() && file.getSizeBytes() < filter.getMinSizeBytes())
                || (filter.hasMaxSizeBytes() && file.getSizeBytes() > filter.getMaxSizeBytes())) {
            return false;
        }
        // Ages have only lower bounds: the file must be at least this many seconds past its last
        // access or modification.
        if ((filter.hasMinLastAccessAgeS() && file.getLastAccessAgeS() < filter.getMinLastAccessAgeS())
                || (filter.hasMinLastModificationAgeS()
                && file.getLastModificationAgeS() < filter.getMinLastModificationAgeS())) {
            return false;
        }
        // Directory attributes are read recursively, so an attribute set on any ancestor counts.
        return hasAll(file.getFileXattrs(), filter.getFileXattrList())
                && hasAll(file.getDirectoryXattrs(true), filter.getDirectoryXattrList());
    }

    /** True if every wanted attribute is among the attributes with the same value. */
    private static boolean hasAll(Collection attributes, List<POLICIESDATAMODEL$XAttr> wanted) {
        // An empty wanted list is met by any set of attributes, including an empty one.
        for (POLICIESDATAMODEL$XAttr xattr : wanted) {
            boolean found = false;
            for (Object o : attributes) {
                ExtendedAttribute attribute = (ExtendedAttribute) o;
                if (attribute.getName().equals(xattr.getNameBytes()) && attribute.getValue().equals(xattr.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean inNetworks(List<String> networks, PathResolver client) {
        // Without a known address, no network can match.
        if (client.getClientAddress() == null) {
            return false;
        }
        // The first network that contains the address decides; each entry is parsed again on every
        // call.
        for (String network : networks) {
            try {
                if (AddressParser.parse(network).contains(client.getClientAddress())) {
                    return true;
                }
            } catch (ErrorResponseException e) {
                // A network that does not parse matches no address.
            }
        }
        return false;
    }
}
