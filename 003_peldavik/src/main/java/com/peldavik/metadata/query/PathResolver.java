package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import java.util.HashMap;
import java.util.Map;

/**
 * The paths of files in their volume ("/dir/file"), for query results. The paths of directories
 * are kept, since the files of a directory usually come one after another.
 */
public class PathResolver {

    private final Map<Long, ByteString> directoryPaths = new HashMap<>();

    /** The path of the file. */
    public ByteString getPath(MetadataSession session, FileMetadataRecord file) {
        return FilePath.join(getDirectory(session, file), file.getFileName());
    }

    /** The path of the directory the file is in ("/" for the root). */
    public ByteString getDirectory(MetadataSession session, FileMetadataRecord file) {
        long parentId = file.getParentId();
        ByteString path = directoryPaths.get(parentId);
        if (path == null) {
            FileMetadataRecord parent = parentId > 1 ? session.getFileById(parentId) : null;
            path = parent == null ? FilePath.ROOT
                    : FilePath.ROOT.concat(session.getPathName(parent));
            directoryPaths.put(parentId, path);
        }
        return path;
    }
}
