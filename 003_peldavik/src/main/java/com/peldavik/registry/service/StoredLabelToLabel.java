/*
 * Converts a stored label back into the API form returned by getLabels, mapping namespace and
 * entity type by enum number and copying id and name as raw bytes.
 */
package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$Label$Builder;
import com.peldavik.proto.LABEL$Label$EntityType;
import com.peldavik.proto.LABEL$Label$Namespace;

class StoredLabelToLabel implements Function<DIRDATAMODEL$StoredLabel, LABEL$Label> {
    public LABEL$Label toLabel(DIRDATAMODEL$StoredLabel storedLabel) {
        LABEL$Label$Builder b = LABEL$Label.newBuilder()
              .setNamespace(LABEL$Label$Namespace.forNumber(storedLabel.getNamespace().getNumber()))
              .setEntityType(LABEL$Label$EntityType.forNumber(storedLabel.getEntityType().getNumber()))
              .setEntityIdBytes(storedLabel.getEntityIdBytes())
              .setNameBytes(storedLabel.getNameBytes());
        // A value that is set but empty is left out, so the caller sees it as unset; a non-empty
        // value is copied as bytes.
        if(storedLabel.hasValue() && !storedLabel.getValue().isEmpty()) {
          b.setValueBytes(storedLabel.getValueBytes());
        }
        return b.build();
    }
    
    /**
     * Guava's Function entry point; delegates to toLabel.
     */
    @Override
    public LABEL$Label apply(DIRDATAMODEL$StoredLabel input) {
        return toLabel(input);
    }
}
