package com.peldavik.s3.backend.filesystem;

import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the versions of one object from its version chunk (attribute peldavik.versions): a JSON
 * list of {"versionId": ..., "deleteMarker": true|false}, newest first. An object without chunk
 * has one version, "null", as S3 reports objects of buckets without versioning.
 */
class ChunkReader {
    static final String NULL_VERSION = "null";

    private final Iterator<VersionEntry> versions;

    ChunkReader(String objectPath, String chunk, ObjectLookup store) throws IOException {
        List<VersionEntry> list = new ArrayList<>();
        if (chunk == null || chunk.trim().isEmpty()) {
            list.add(VersionEntry.of(objectPath, NULL_VERSION));
        } else {
            try {
                for (Object o : (List<?>) JsonCodec.parse(new JsonSource(chunk))) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    Object id = m.get("versionId");
                    list.add(new VersionEntry(objectPath, id == null ? NULL_VERSION : String.valueOf(id),
                            Boolean.parseBoolean(String.valueOf(m.get("deleteMarker")))));
                }
            } catch (JsonParseException | ClassCastException e) {
                throw new IOException("Invalid version chunk of " + objectPath + ": " + e, e);
            }
        }
        this.versions = list.iterator();
    }

    boolean hasNext() {
        return versions.hasNext();
    }

    VersionEntry nextVersion() {
        return versions.hasNext() ? versions.next() : null;
    }
}
