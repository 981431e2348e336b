/*
 * Builds a listxattr answer from the file's extended attributes, in the order getXAttrs yields
 * them. Each entry carries the name and, only when namesOnly is false, the value. Read permission
 * is checked only when values are returned. @SneakyThrows lets the checker's
 * ErrorResponseException pass without being declared.
 */
package com.peldavik.metadata.fileops;

import lombok.SneakyThrows;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue$Builder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Lists the extended attributes of a file (listxattr), with or without their values. */
public class XattrLister {

    @SneakyThrows
    public Collection<MRCLOWLEVEL$XattrKeyValue> listXattrs(MetadataSession session, AccessContext context,
            FileMetadataRecord file, boolean namesOnly) {
        // A names-only listing needs no read permission.
        if (!namesOnly) {
            // values are file content of a kind: reading them needs read permission
            AccessChecker.checkReadAccess(file, context);
        }
        List<MRCLOWLEVEL$XattrKeyValue> result = new ArrayList<>();
        for (GlobalTypes$XAttr xattr : file.getXAttrs()) {
            MRCLOWLEVEL$XattrKeyValue$Builder entry = MRCLOWLEVEL$XattrKeyValue.newBuilder()
                    .setNameBytes(xattr.getNameBytes());
            // In a names-only listing the value field stays unset.
            if (!namesOnly) {
                entry.setValue(xattr.getValue());
            }
            result.add(entry.build());
        }
        // A file without extended attributes yields an empty list.
        return result;
    }
}
