/*
 * Converts an API label into its stored form for saving or deleting. Entity type and namespace are
 * mapped by enum number, so each enum pair must keep the same numbering. Entity id and name are
 * copied as raw bytes.
 */
package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Builder;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.LABEL$Label;

class LabelToStoredLabel implements Function<LABEL$Label, DIRDATAMODEL$StoredLabel> {
    public DIRDATAMODEL$StoredLabel toStoredLabel(LABEL$Label label) {
        DIRDATAMODEL$StoredLabel$Builder b = DIRDATAMODEL$StoredLabel.newBuilder()
                .setEntityType(DIRDATAMODEL$StoredLabel$EntityType.forNumber(label.getEntityType().getNumber()))
                .setEntityIdBytes(label.getEntityIdBytes())
                .setNameBytes(label.getNameBytes())
                .setNamespace(DIRDATAMODEL$StoredLabel$Namespace.forNumber(label.getNamespace().getNumber()));
        // The value is copied only when set, so an unset value stays unset rather than becoming
        // empty.
        if(label.hasValue()) {
            b.setValueBytes(label.getValueBytes());
        }
        return b.build();
    }
    
    /**
     * Guava's Function entry point; delegates to toStoredLabel.
     */
    @Override
    public DIRDATAMODEL$StoredLabel apply(LABEL$Label input) {
        return toStoredLabel(input);
    }
}
