/*
 * Guava Function that FileScope uses to turn each protobuf XAttr into an XAttrEntry; apply casts
 * its argument, so any other type throws ClassCastException.
 */
package com.peldavik.registry.policies;

import com.google.common.base.Function;
import com.peldavik.common.policy.ExtendedAttribute;
import com.peldavik.proto.POLICIESDATAMODEL$XAttr;

class XAttrConverter implements Function {
    public ExtendedAttribute wrap(POLICIESDATAMODEL$XAttr xattr) {
        return new XAttrEntry(xattr);
    }

    @Override
    public Object apply(Object obj) {
        return wrap((POLICIESDATAMODEL$XAttr) obj);
    }
}
