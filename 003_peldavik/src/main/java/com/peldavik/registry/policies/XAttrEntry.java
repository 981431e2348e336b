/*
 * Exposes a protobuf XAttr as an ExtendedAttribute by keeping a reference to it. The name is
 * returned as raw bytes, and the value is null when none is set, so callers can tell a missing
 * value from an empty one.
 */
package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.policy.ExtendedAttribute;
import com.peldavik.proto.POLICIESDATAMODEL$XAttr;

class XAttrEntry implements ExtendedAttribute {
    private final POLICIESDATAMODEL$XAttr xattr;

    XAttrEntry(POLICIESDATAMODEL$XAttr xattr) {
        this.xattr = xattr;
    }

    @Override
    public ByteString getName() {
        return xattr.getNameBytes();
    }

    @Override
    public ByteString getValue() {
        return xattr.hasValue() ? xattr.getValue() : null;
    }
}
