package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.proto.POLICIESDATAMODEL$TimestampUpdatePolicy;
import com.peldavik.proto.RPC$POSIXErrno;

/**
 * Reads the target of a symbolic link (readlink). Reading counts as an access: the access time is
 * updated as the volume's time stamp policy says, unless atime updates are off.
 */
public class ReadlinkHandler {

    private final FileLayoutFactory layoutFactory;

    public ReadlinkHandler(FileLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    public ByteString readLink(MetadataSession session, PolicyListener listener, FileMetadataRecord file,
            boolean noAtimeUpdate) throws ErrorResponseException {
        if (file.getFileType() != FileType.SYMLINK) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "%d is not a symbolic link", file.getId());
        }
        if (!noAtimeUpdate) {
            updateAtime(session, listener, file, layoutFactory);
        }
        return file.getSymlinkTarget();
    }

    /** Sets the access time of the file if it is due by the time stamp policy, and stores it. */
    static void updateAtime(MetadataSession session, PolicyListener listener, FileMetadataRecord file,
            FileLayoutFactory layoutFactory) {
        POLICIESDATAMODEL$TimestampUpdatePolicy policy =
                layoutFactory.getTimestampUpdatePolicy(session.getStore(), file, listener);
        long after = policy.hasUpdateFileAtimeAfterSeconds() ? policy.getUpdateFileAtimeAfterSeconds()
                : com.peldavik.metadata.layout.PolicyView.defaultAtimeUpdateAfterSeconds();
        long now = TimeSync.getMillisFromMicros();
        if (FileTimes.shouldUpdateAtime(file, now, after)) {
            session.markFileVersion(file, now);
        }
    }
}
