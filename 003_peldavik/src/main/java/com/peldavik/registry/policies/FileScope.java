/*
 * Presents the file described in a GetPolicyRules request as FileProperties, tied to the volume
 * context it was requested for. Name, owner and size are read straight from the request message.
 * The three extended-attribute lists are wrapped on first request and cached, each list
 * separately. An instance always reports itself as a file, never a directory.
 */
package com.peldavik.registry.policies;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.protobuf.ByteString;
import com.peldavik.common.policy.FileProperties;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject$FilePolicySubject;

import java.util.Collection;

public class FileScope implements FileProperties {
    /**
     * A single converter with no state is shared by every instance to wrap each XAttr as an
     * XAttrEntry.
     */
    private static final Function xattrConverter =
            new XAttrConverter();

    private final VolumePolicySubject context;
    private final POLICIES$GetPolicyRulesRequest$PolicySubject$FilePolicySubject subject;

    /**
     * Each cache is null until its getter first runs; the getter then stores the view and returns
     * it on later calls.
     */
    private Collection fileXattrs;
    private Collection dirXattrs;
    private Collection recursiveDirXattrs;

    public FileScope(VolumePolicySubject context,
            POLICIES$GetPolicyRulesRequest$PolicySubject$FilePolicySubject fs) {
        // Checked only when assertions are enabled: name and owner must be non-empty, and the size
        // and both ages must not be negative. With assertions off, such input is accepted as it
        // is.
        assert !fs.getName().isEmpty() : "Missing file name: " + fs;
        assert !fs.getOwner().isEmpty() : "Missing file owner: " + fs;
        assert fs.getSizeBytes() >= 0 : "File size bytes must not be negative: " +
                fs;
        assert fs.getLastAccessAgeS() >= 0 : "File atime must not be negative: " +
                fs;
        assert fs.getLastModificationAgeS() >= 0 : "File mtime must not be negative: " +
                fs;

        this.context = context;
        this.subject = fs;

        this.fileXattrs = null;
        this.dirXattrs = null;
        this.recursiveDirXattrs = null;
    }

    @Override
    public TenantIdentity getContext() {
        return context;
    }

    @Override
    public ByteString getName() {
        return subject.getNameBytes();
    }

    @Override
    public ByteString getOwner() {
        return subject.getOwnerBytes();
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public long getSizeBytes() {
        return subject.getSizeBytes();
    }

    @Override
    public long getLastAccessAgeS() {
        return TimeSync.getMillisFromMicros() - subject.getLastAccessAgeS();
    }

    @Override
    public long getLastModificationAgeS() {
        return TimeSync.getMillisFromMicros() - subject.getLastModificationAgeS();
    }

    @Override
    public Collection getFileXattrs() {
        if (fileXattrs == null) {
            // Collections2.transform returns a live view, so the converter runs again on every
            // iteration; only the view object is cached.
            fileXattrs = Collections2.transform(subject.getFileXattrList(),
                    xattrConverter);
        }

        return fileXattrs;
    }

    @Override
    public Collection getDirectoryXattrs(boolean recursive) {
        // Recursive and non-recursive lists come from separate request fields and are cached
        // separately, so asking for one never fills the other.
        if (recursive) {
            if (recursiveDirXattrs == null)
                recursiveDirXattrs = Collections2.transform(
                        subject.getRecursiveDirectoryXattrList(),
                        xattrConverter);
            return recursiveDirXattrs;
        }

        if (dirXattrs == null)
            dirXattrs = Collections2.transform(subject.getDirectoryXattrList(),
                    xattrConverter);
        return dirXattrs;
    }
}
