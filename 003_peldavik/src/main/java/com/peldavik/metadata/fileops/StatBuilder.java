/*
 * Builds a stat result for a file record with AccessChecker.buildStat. When extended attributes
 * are requested, it appends the system attributes listed in INCLUDED_SYSTEM_XATTRS, read through
 * XAttrReader.readSystemXAttr.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Builds basic file information akin to the stat system call
 */
public class StatBuilder {
    /**
     * Only attributes whose readSystemXAttr branch uses none of the locator, quota service or
     * placement resolver may be listed here, because statInternal passes null for all three.
     * retention_timestamp reads only the record's retention lock.
     */
    private static final Set<SystemAttribute> INCLUDED_SYSTEM_XATTRS =
            Collections.unmodifiableSet(EnumSet.of(SystemAttribute.retention_timestamp));

    public StatBuilder() {
    }

    /**
     * The filter names what to exclude, so each flag is negated. A filter with no exclusions set
     * includes POSIX attributes, xattrs and the ACL.
     */
    public MRCLOWLEVEL$Stat statWithFilter(MetadataSession session, AccessContext context, FileMetadataRecord f, MRCLOWLEVEL$StatFilter filter) {
        return statInternal(session, context, f, !filter.getExcludePosixAttrs(),
                !filter.getExcludeXattrs(), !filter.getExcludeAcl());
    }

    /**
     * A null record yields null. Otherwise only the ACL is requested, and POSIX attributes and
     * xattrs are left out.
     */
    public MRCLOWLEVEL$Stat stat(MetadataSession session, AccessContext context, FileMetadataRecord f) {
        if(f == null) {
            return null;
        }
        return statInternal(session, context, f, false, false, true);
    }

    @SneakyThrows
    private MRCLOWLEVEL$Stat statInternal(
            MetadataSession session,
            AccessContext context,
            FileMetadataRecord f,boolean includePosixAttrs, boolean includeXAttrs, boolean includeAcl) {
        assert f != null;
        MRCLOWLEVEL$Stat stat = AccessChecker.buildStat(
                f,
                context,
                includePosixAttrs,
                includeXAttrs,
                includeAcl);
        if (includeXAttrs) {
            List<GlobalTypes$XAttr> globalAttrs = new ArrayList<>();
            for (SystemAttribute systemAttr : INCLUDED_SYSTEM_XATTRS) {
                try {
                    ByteString attrValue = XAttrReader.readSystemXAttr(session, context, null, null,
                            null, f, systemAttr.getName());
                    // A null value means the attribute is unset, such as a missing or zero
                    // retention timestamp, and adds nothing. The name is stored with the system
                    // prefix, so it matches the key form getXAttr accepts.
                    if (attrValue != null) {
                        globalAttrs.add(GlobalTypes$XAttr.newBuilder()
                                .setNameBytes(VolumeMetadataStore.SYSTEM_XATTR_PREFIX.concat(systemAttr.getName()))
                                .setValue(attrValue)
                                .build());
                    }
                } catch (JsonParseException ex) {
                    throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                            "invalid system attribute %s: %s", systemAttr.getName(), ex.getMessage());
                }
            }
            // The stat is rebuilt only when at least one system attribute was found.
            if (! globalAttrs.isEmpty()) {
                stat = stat.toBuilder()
                        .setXattrs(stat.getXattrs().toBuilder().addAllXattrs(globalAttrs))
                        .build();
            }

        }
        return stat;
    }
}
