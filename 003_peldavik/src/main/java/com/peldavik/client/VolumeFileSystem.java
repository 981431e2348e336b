/*
 * Wraps a JNI RPC client as a file-system client scoped to one volume, one working directory and
 * one set of user credentials. The public constructors build a root with no volume or credentials,
 * and withCredentials, withVolume, withTenant, withUser and copy each derive a new child that
 * shares the parent's rpcClient and copies or overrides part of its scope, so credentials must be
 * set before withTenant and a volume before withUser. Each file operation checks its arguments and
 * credentials, turns the relative name into a volume path with buildPath, calls rpcClient, and
 * maps POSIX errors from DispatcherException to java.nio.file exceptions. Every RPC is timed by
 * operationLatency and recorded under an OperationType label in a finally block, so failed calls
 * are counted too. close walks up the parent chain, and only a root that created its own client
 * releases it.
 */
package com.peldavik.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.peldavik.proto.RPC$POSIXErrno.POSIX_ERROR_EEXIST;
import static com.peldavik.proto.RPC$POSIXErrno.POSIX_ERROR_ENOENT;
import static com.peldavik.proto.RPC$POSIXErrno.POSIX_ERROR_ENOTDIR;
import static com.peldavik.proto.RPC$POSIXErrno.POSIX_ERROR_ENOTEMPTY;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.JNI$XattrKeyValue;
import com.peldavik.proto.JNI$XattrKeyValue$Builder;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of file system interface for access
 * with volume UUID.
 */
public class VolumeFileSystem implements FileSystemClient {
    /**
     * Static, so one histogram collects latencies from every instance; each operation starts a
     * timer and records it under its own OperationType label.
     */
    final static LatencyMetric operationLatency = new LatencyMetric(
            "/java_client/operation/latency",
            "Total latency of java client operations",
            LatencyMetric.DEFAULT_BUCKETS);
    /**
     * Default is 8 * 1024 * 1024 = 8388608 bytes; get() is read on every openFile and truncateFile
     * call and passed as the buffer size of the returned file handle.
     */
    public final static IntegerConstant maxBufferSize = new IntegerConstant("peldavik.jni.maxBufferSize", 8 * 1024 * 1024);

    final static String colon = ":";

    private final static String fileSeparator = File.separator;

    /**
     * These three filters are built once and handed out by statFilter, so no builder work happens
     * per stat call.
     */
    private final static MRCLOWLEVEL$StatFilter statFilterAll =
            MRCLOWLEVEL$StatFilter.newBuilder().setExcludeXattrs(true).setExcludeAcl(true).build();
    private final static MRCLOWLEVEL$StatFilter statFilterNoXattrs =
            MRCLOWLEVEL$StatFilter.newBuilder().setExcludeXattrs(true).build();
    private final static MRCLOWLEVEL$StatFilter statFilterNoAcl =
            MRCLOWLEVEL$StatFilter.newBuilder().setExcludeAcl(true).build();

    /**
     * Shared by reference with every instance derived from this one; only a root built by the
     * second public constructor sets ownsClient and so releases it on close.
     */
    private final JniClient rpcClient;
    private final boolean ownsClient;
    /**
     * Null only for roots; derived instances forward close to it.
     */
    private final VolumeFileSystem parent;

    /**
     * Tenant domain of the volume, can be null.
     */
    private final String tenantDomain;
    /**
     * Each file system has a volume id that is used as a path
     * element for all file system calls.
     */
    private final String volumeId;
    /**
     * Credentials that are used to validate access.
     */
    private final RPC$UserCredentials credentials;
    /**
     * Relative path to the directory.
     * Note, all paths passed to client API methods are assumed to be
     * relative to the working directory, if a path starting with the
     * file separator is passed this is NOT interpreted as absolute
     * path (in contrast to Linux paths) but still as relative path!
     */
    private final String workingDirectory;

    /**
     * Wraps a client supplied by the caller without taking ownership, so close on this root leaves
     * the client running; volume, tenant and credentials start empty.
     */
    public VolumeFileSystem(final JniClient client) {
        this.rpcClient = client;
        this.parent = null;
        this.workingDirectory = fileSeparator;
        this.tenantDomain = null;
        this.volumeId = null;
        this.credentials = null;
        this.ownsClient = false;
    }

    /**
     * Creates and owns a new JniClient, so close on this root releases it; scope starts empty as
     * in the other public constructor.
     */
    public VolumeFileSystem(final String[] dispatchers, final SslConfig sslConfig, final String clientId,
                            final DIRTYPES$ServiceOrDeviceType reporter, final long transportBufferSize,
                            final RetryOptions$RetryBehavior behavior, boolean jniThread,
                            final REMOTECONFIGURATION$RemoteClientConfiguration clientConfig) {
        this.workingDirectory = fileSeparator;
        this.tenantDomain = null;
        this.volumeId = null;
        this.credentials = null;
        this.rpcClient = new JniClient(
            dispatchers, sslConfig, clientId, reporter, transportBufferSize,
            behavior, false, false, jniThread, clientConfig, true);
        this.ownsClient = true;
        this.parent = null;
    }

    /**
     * @param parent           parent file system client
     * @param tenantDomain     name of tenant where volume is located
     * @param volumeId         uuid of volume
     * @param workingDirectory relative path of user working directory
     */
    private VolumeFileSystem(final VolumeFileSystem parent,
                             final String tenantDomain, final String volumeId,
                             final String workingDirectory) {
        this.parent = parent;
        this.ownsClient = false;

        this.tenantDomain = tenantDomain;
        this.volumeId = volumeId;
        this.rpcClient = parent.rpcClient;
        this.credentials = parent.credentials;

        // A null or empty working directory resets to the bare separator; any other value must
        // already start with the separator, which is checked only when assertions are enabled.
        if (Strings.isNullOrEmpty(workingDirectory)) {
            this.workingDirectory = fileSeparator;
        } else {
            assert workingDirectory.startsWith(File.separator);
            this.workingDirectory = workingDirectory;
        }
    }

    /**
     * @param parent      parent file system client
     * @param credentials user credentials
     */
    private VolumeFileSystem(final VolumeFileSystem parent,
                             final RPC$UserCredentials credentials) {
        // Keeps the parent's volume, tenant and working directory and replaces only the
        // credentials.
        this.parent = parent;
        this.ownsClient = false;
        this.credentials = credentials;
        this.rpcClient = parent.rpcClient;
        this.tenantDomain = parent.tenantDomain;
        this.volumeId = parent.volumeId;
        this.workingDirectory = parent.workingDirectory;
    }

    @Override
    public FileSystemClient withCredentials(RPC$UserCredentials credentials) {
        // A null argument fails with IllegalArgumentException; the current instance is left
        // unchanged and a new child is returned.
        checkArgument(credentials != null, "No user credentials given.");
        return new VolumeFileSystem(this, credentials);
    }

    @Override
    public RPC$UserCredentials getUserCredentials() {
        return credentials;
    }

    @Override
    public String getPath() {
        // Returns the tenant domain, not a path; it is null on a root and until withVolume or
        // withTenant sets it.
        return tenantDomain;
    }

    @Override
    @SneakyThrows
    public FileSystemClient withVolume(String volumeUuid) {
        checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                "No volume id specified.");

        // Asks the server for the tenant of the given uuid; credentials are not required here and
        // the child inherits whatever this instance holds, possibly null. ENOENT becomes
        // VolumeNotFoundException, other errors propagate unchecked through SneakyThrows.
        try {
            return new VolumeFileSystem(this,
                    rpcClient.resolveVolumeTenantId(volumeUuid), volumeUuid, null);
        } catch (DispatcherException e) {
            if (POSIX_ERROR_ENOENT == e.getPosixError()) {
                throw new VolumeNotFoundException(volumeUuid);
            }
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public FileSystemClient withTenant(String volumeName) {
        checkArgument(!Strings.isNullOrEmpty(volumeName),
                "No volume name specified.");
        checkArgument(credentials != null,
                "No user credentials specified.");

        // Resolves the volume name to its uuid with the current credentials; the tenant domain of
        // the child is taken from the credentials, not from the server.
        try {
            String volumeId = rpcClient.resolveVolumeUuid(credentials, volumeName);
            assert !Strings.isNullOrEmpty(volumeId)
                    : "Volume could not be resolved but ENOENT was not reported.";
            return new VolumeFileSystem(this, credentials.getTenantDomain(), volumeId, null);
        } catch (DispatcherException e) {
            if (POSIX_ERROR_ENOENT == e.getPosixError()) {
                throw new VolumeNotFoundException(volumeName);
            }
            throw e;
        }
    }

    @Override
    public FileSystemClient withUser(String newWorkingDirectory) {
        checkArgument(!Strings.isNullOrEmpty(newWorkingDirectory),
                "No working directory specified.");
        // Rejects names with an empty segment, such as "a//b".
        checkArgument(!newWorkingDirectory.contains(File.separator + File.separator),
                "Invalid working directory.");
        checkState(!Strings.isNullOrEmpty(volumeId),
                "No volume id specified.");

        // Normalizes to a leading and trailing separator, so "home/u" becomes "/home/u/"; the
        // leading one is what the constructor's assertion and buildPath expect.
        if (!newWorkingDirectory.startsWith(File.separator)) {
            newWorkingDirectory = File.separator + newWorkingDirectory;
        }
        if (!newWorkingDirectory.endsWith(File.separator)) {
            newWorkingDirectory += File.separator;
        }
        return new VolumeFileSystem(this, tenantDomain, volumeId, newWorkingDirectory);
    }

    @Override
    public boolean isConnected() {
        // True only when a working directory beyond the bare separator is set, so "/" gives false
        // and "/home/u/" gives true.
        return workingDirectory.length() > fileSeparator.length();
    }

    @Override
    public FileSystemClient copy() {
        // Keeps volume, tenant and credentials but passes a null working directory, which the
        // constructor resets to the bare separator.
        return new VolumeFileSystem(this, tenantDomain, volumeId, null);
    }

    @Override
    public FileStatus openVolume(String filename) {
        // Makes no RPC; it only builds a FileStatus from the working directory and the name after
        // FileSystemClient.trimSeparators and normalizePath.
        checkState(!Strings.isNullOrEmpty(volumeId), "No volume id specified.");
        return new FileStatus(FileSystemClient.trimSeparators(workingDirectory),
                FileSystemClient.normalizePath(FileSystemClient.trimSeparators(filename)));
    }

    @Override
    @SneakyThrows
    public void setXattrs(String filename, int perms, Map<String, String> attributes) {
        // Delegates to makeDirectory, which creates one directory and then attaches the attributes
        // if any are given.
        makeDirectory(filename, perms, attributes);
    }

    /** Creates the directory and attaches the attributes; what setXattrs and updateXattrs run. */
    private void makeDirectory(String filename, int perms, Map<String, String> attributes) throws IOException {
        // Creates only the last path element; a missing parent yields ENOENT, mapped to
        // NoSuchFileException, and ENOTDIR becomes NotDirectoryException, while EEXIST and every
        // other code are rethrown as DispatcherException, which updateXattrs depends on.
        checkArgument(!Strings.isNullOrEmpty(filename), "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final LatencyTimer lt = operationLatency.startTimer();

        try {
            // Attributes are written in a second RPC after creation, so if that call fails the
            // directory has already been created.
            rpcClient.createDirectory(credentials, buildPath(filename), perms);
            if (attributes != null) {
                setAttributes(filename, attributes);
            }
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(filename);
            }
            if (e.getPosixError() == POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(filename);
            }
            throw e;
        } finally {
            // Recorded per call, so updateXattrs adds one MKDIR sample per path level on top of
            // its own MKDIRS sample.
            lt.record(OperationType.MKDIR.toString());
        }
    }

    @Override
    @SneakyThrows
    public void updateXattrs(String filename, int perms, Map<String, String> attributes) {
        checkArgument(!Strings.isNullOrEmpty(filename), "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final LatencyTimer lt = operationLatency.startTimer();

        try {
            // A null split result returns at once with nothing created, though the finally block
            // still records an MKDIRS sample.
            String[] path = FileSystemClient.splitPath(filename);
            if (path == null) {
                return;
            }

            StringBuilder temporaryPath = new StringBuilder();

            boolean alreadyExists = false;
            // Creates each level in turn, like mkdir -p; for "a/b/c" it tries "a/", then "a/b/",
            // then "a/b/c/", reusing the growing prefix in temporaryPath.
            for (int depth = 0; depth < path.length; ++depth) {
                temporaryPath.append(path[depth] + File.separator);

                try {
                    makeDirectory(temporaryPath.toString(), perms, null);
                } catch (DispatcherException e) {
                    // EEXIST on the last level only marks the name as already present; EEXIST on
                    // an intermediate level is ignored so creation can continue below it, and
                    // ENOTDIR is reported together with the prefix that hit it.
                    if (e.getPosixError() == POSIX_ERROR_EEXIST && depth == path.length - 1) {
                        alreadyExists = true;
                    } else {
                        if (e.getPosixError() == POSIX_ERROR_ENOTDIR) {
                            throw new NotDirectoryException(e.getMessage() + ": " + temporaryPath.toString());
                        } else if (e.getPosixError() != POSIX_ERROR_EEXIST) {
                            throw e;
                        }
                    }
                } catch (final NoSuchFileException e) {
                    // A NoSuchFileException from makeDirectory at any level is reported as
                    // AccessDeniedException on the full requested name.
                    throw new com.peldavik.foundation.AccessDeniedException(filename);
                }
            }
            // Attributes go to the deepest level even when it already existed, so the caller gets
            // FileAlreadyExistsException only after the attributes have been written.
            if (attributes != null) {
                setAttributes(temporaryPath.toString(), attributes);
            }
            if (alreadyExists) {
                throw new FileAlreadyExistsException(filename);
            }
        } finally {
            lt.record(OperationType.MKDIRS.toString());
        }
    }

    @Override
    @SneakyThrows
    public void removeXattrs(String filename) {
        // An empty name is accepted only below the root working directory, where it removes the
        // working directory itself; at the root an empty name fails the argument check.
        checkArgument(!Strings.isNullOrEmpty(filename) || workingDirectory.length() > 1, "No valid path specified.");
        checkState(credentials != null, "No user credentials specified.");
        final LatencyTimer lt = operationLatency.startTimer();

        try {
            rpcClient.removeDirectory(credentials, buildPath(filename));
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(filename);
            }
            // ENOENT and ENOTEMPTY get their own nio exceptions; any other code is rethrown
            // unchanged.
            if (e.getPosixError() == POSIX_ERROR_ENOTEMPTY) {
                throw new DirectoryNotEmptyException(filename);
            }
            throw e;
        } finally {
            lt.record(OperationType.RMDIR.toString());
        }
    }


    @Override
    @SneakyThrows
    public Iterator<FileStatus> listDirectory(
            String path, final Predicate<FileStatus> matcher, String terminal,
            int batchSize, boolean excludeAcl, boolean excludeXattrs) {
        // The cursor names an entry inside the directory, so it may not contain a separator; null
        // or empty passes the check.
        checkArgument(Strings.isNullOrEmpty(terminal) || !terminal.contains(File.separator),
                "Invalid ls cursor: " + terminal);
        checkState(credentials != null, "No user credentials specified.");

        // Only used to label the exception thrown from the catch block below.
        final String normalizedPath = FileSystemClient.normalizePath(workingDirectory + (path == null ? "" : path));
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (DispatcherException) null;
            }
            // Stats the directory first with nothing excluded, then builds the iterator, whose
            // entries use the caller's ACL and xattr exclusion flags. Stat errors other than
            // ENOENT and EACCES leave openVolumeWithOptions as the original DispatcherException
            // and are caught here.
            return new DirectoryIterator(rpcClient, volumeId, openVolumeWithOptions(path, false, false),
                    credentials, matcher, terminal, batchSize, statFilter(excludeAcl, excludeXattrs));
        } catch (DispatcherException e) {
            // A path that names a file instead of a directory fails as IllegalArgumentException
            // rather than an I/O exception.
            checkArgument(e.getPosixError() != POSIX_ERROR_ENOTDIR,
                    "No valid path specified.");
            throw translateException(e, normalizedPath);
        }
    }

    @Override
    @SneakyThrows
    public void moveEntry(String filename, String ownerId) {
        // Changes the owner of the entry through chown, passing an empty string as the fourth
        // argument; the FileStatus is built only to name the full path in the ENOENT message.
        checkArgument(!Strings.isNullOrEmpty(ownerId), "No new owner specified.");
        checkState(credentials != null, "No user credentials specified.");
        final LatencyTimer lt = operationLatency.startTimer();
        FileStatus file = openVolume(filename);
        try {
            rpcClient.chown(credentials, buildPath(filename), ownerId, "");
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(file.getFullPath());
            }
            throw e;
        } finally {
            lt.record(OperationType.CHOWN.toString());
        }
    }

    @Override
    @SneakyThrows
    public FileStatus openVolumeWithOptions(String filename, boolean excludeAcl, boolean excludeXattrs) {
        checkState(credentials != null, "No user credentials specified.");
        final LatencyTimer lt = operationLatency.startTimer();
        // Stats the entry with the filter chosen by statFilter and attaches the result to the
        // FileStatus built by openVolume.
        final FileStatus file = openVolume(filename);
        try {
            return file.withStat(
                    rpcClient.getAttr(credentials, buildPath(filename),
                            statFilter(excludeAcl, excludeXattrs)));
        } catch (DispatcherException e) {
            throw translateException(e, file.getFullPath());
        } finally {
            lt.record(OperationType.STAT.toString());
        }
    }

    @Override
    @SneakyThrows
    public void renameEntry(final String source, final String target) {
        checkArgument(!Strings.isNullOrEmpty(source), "No valid source specified.");
        checkArgument(!Strings.isNullOrEmpty(target), "No valid target specified.");
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        // Both paths are built before the RPC; ENOENT cannot tell which side is missing, so the
        // message names both.
        final ByteString sourcePath = buildPath(source);
        final ByteString targetPath = buildPath(target);
        try {
            rpcClient.rename(credentials, sourcePath, targetPath);
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(sourcePath.toStringUtf8() + " or " + targetPath.toStringUtf8());
            }
            // ENOTDIR is reported against the target path.
            if (e.getPosixError() == POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(targetPath.toStringUtf8());
            }
            throw e;
        } finally {
            lt.record(OperationType.MOVE.toString());
        }
    }

    @Override
    @SneakyThrows
    public void createLink(final String sourcePath, final String linkPath) {
        checkArgument(!Strings.isNullOrEmpty(sourcePath), "No valid source specified.");
        checkArgument(!Strings.isNullOrEmpty(linkPath), "No valid target specified.");
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        final ByteString source = buildPath(sourcePath);
        final ByteString target = buildPath(linkPath);
        try {
            // Creates a hard link at the link path pointing to the source; ENOENT is reported
            // against the source.
            rpcClient.createHardLink(credentials, source, target);
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(source.toStringUtf8());
            }
            throw e;
        } finally {
            lt.record(OperationType.LINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public void removeDirectory(String filename) {
        checkArgument(!Strings.isNullOrEmpty(filename), "Requires unlink path.");
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            // Sends the same unlinkFile RPC as removeFile but maps only ENOENT, using the full
            // built path, and records under the UNLINK label instead of DELETE.
            rpcClient.unlinkFile(credentials, buildPath(filename));
        } catch (DispatcherException e) {
            if (e.getPosixError() == POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(buildPath(filename).toStringUtf8());
            }
             throw e;
        } finally {
            lt.record(OperationType.UNLINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public void createSymlink(final String symlink, final String path) {
        checkArgument(!Strings.isNullOrEmpty(path), "Requires symlink.");
        checkArgument(!Strings.isNullOrEmpty(symlink), "Requires symlink target.");
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            // The link location goes through buildPath, while the target text is stored as raw
            // UTF-8 without any volume or working-directory prefix.
            rpcClient.createSymlink(credentials, buildPath(path),
                            ByteString.copyFromUtf8(symlink));
        } catch (DispatcherException e) {
            // EEXIST becomes FileAlreadyExistsException on the built link path; other codes go
            // through translateException.
            if (e.getPosixError() == POSIX_ERROR_EEXIST) {
                throw new FileAlreadyExistsException(buildPath(path).toStringUtf8());
            }
            throw translateException(e, buildPath(path).toStringUtf8());
        } finally {
            lt.record(OperationType.SYMLINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public FileHandle openFile(final String filename, final int perms, final long offset,
                                    final int flags, final long size) {
        checkArgument(flags >= 0, "Invalid opening flags.");
        checkArgument(offset >= 0, "Invalid offset.");
        checkArgument(!Strings.isNullOrEmpty(filename), "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");
        // Rejects flags with the 2 bit set, which the message calls O_RDWR.
        checkArgument((flags & 2) == 0, "No O_RDWR in flags");
        checkArgument((flags & 0) == 0, "No O_RDONLY in flags");

        final LatencyTimer lt = operationLatency.startTimer();
        final ByteString file = buildPath(filename);
        try {
            // The file is always opened write-only.
            long handle;
            // A positive size selects createFileWithSize; zero or negative uses plain createFile.
            // In both cases flags | 1 sets the low bit, so flags 0x40 become 0x41.
            if (size > 0) {
                handle = rpcClient.createFileWithSize(credentials, file, perms,
                        flags | 1, size);
            } else {
                handle = rpcClient.createFile(credentials, file, perms,
                        flags | 1);
            }
            // The handle starts writing at offset and buffers up to maxBufferSize bytes per the
            // configured constant.
            return new WritableFileHandle(credentials, rpcClient, handle,
                    maxBufferSize.get(), offset);
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.OPEN.toString());
        }
    }

    @Override
    @SneakyThrows
    public ReadableFile truncateFile(final String filename, final long size, final long length) {
        // size is the start offset and must not be negative.
        checkArgument(size >= 0, "Invalid offset.");
        checkArgument(!Strings.isNullOrEmpty(filename), "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");

        final ByteString file = buildPath(filename);
        final LatencyTimer lt = operationLatency.startTimer();
        try {
            // Opens the file through openFile and wraps the handle for reading. length of zero or
            // less reads to the end (Long.MAX_VALUE); otherwise the end offset is size + length,
            // so size 100 and length 50 read the range 100 to 150.
            return new ReadableFileHandle(credentials, rpcClient,
                    rpcClient.openFile(credentials, file, 0, true, false).getFileHandle(),
                    maxBufferSize.get(), size,
                    length <= 0 ? Long.MAX_VALUE : size + length);
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.OPEN.toString());
        }
    }

    @Override
    @SneakyThrows
    public void removeFile(String filename) {
        checkArgument(!Strings.isNullOrEmpty(filename), "No valid file path specified.");
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            rpcClient.unlinkFile(credentials, buildPath(filename));
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.DELETE.toString());
        }
    }

    @Override
    public void close() {
        // Any derived instance forwards close up the chain, so closing one child releases the
        // root's owned client for every sibling that shares it; a root without ownership does
        // nothing.
        if (parent != null) {
            parent.close();
        } else if (ownsClient) {
            rpcClient.release();
        }
    }

    @Override
    public String getClientUuid() {
        return rpcClient.getClientUuid();
    }

    @Override
    @SneakyThrows
    public GlobalTypes$AccessControlList getAcl(String filename) {
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            // The name is not checked here; errors go through translateException with the name as
            // given.
            return rpcClient.getAcl(credentials, buildPath(filename));
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.GET_ACL.toString());
        }
    }

    @Override
    @SneakyThrows
    public void setAcl(String filename, GlobalTypes$AccessControlList acl) {
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            rpcClient.setAcl(credentials, buildPath(filename), acl);
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.SET_ACL.toString());
        }
    }

    @Override
    @SneakyThrows
    public ReusableBuffer readXattr(String filename, String key) {
        checkState(credentials != null, "No user credentials specified.");

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            // Returns the attribute value buffer produced by rpcClient.
            return rpcClient.getXattr(credentials, buildPath(filename), key);
        } catch (DispatcherException e) {
            throw translateException(e, filename);
        } finally {
            lt.record(OperationType.GET_XATTR.toString());
        }
    }

    @Override
    public void setXattr(final String filename, final String key,
                         final String value, final MRCLOWLEVEL$XATTR_FLAGS flag) {
        // A null flag leaves the flags field unset; a null or empty value leaves the value field
        // unset.
        final JNI$XattrKeyValue$Builder attribute = JNI$XattrKeyValue.newBuilder().setName(key);
        if (flag != null) {
            attribute.setFlags(flag.getNumber());
        }
        if (!Strings.isNullOrEmpty(value)) {
            attribute.setValue(ByteString.copyFromUtf8(value));
        }
        sendXattrs(buildPath(filename), Lists.newArrayList(attribute.build()));
    }

    @Override
    public void setXattrConditional(final String filename, final String key,
                                    final String value, final boolean update) {
        final JNI$XattrKeyValue$Builder attribute = JNI$XattrKeyValue.newBuilder().setName(key);
        // 2 updates an existing attribute, 1 creates a new one
        attribute.setFlags(update ? 2 : 1);
        // As in setXattr, a null or empty value leaves the value field unset.
        if (!Strings.isNullOrEmpty(value)) {
            attribute.setValue(ByteString.copyFromUtf8(value));
        }
        sendXattrs(buildPath(filename), Lists.newArrayList(attribute.build()));
    }


    @Override
    public void setAttributes(String filename, Map<String, String> attributes) {
        // Builds one entry per map entry and sends all of them in a single RPC; an empty map sends
        // nothing because sendXattrs returns early, and a null map fails at entrySet.
        final List<JNI$XattrKeyValue> attributeList = Lists.newArrayList();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            JNI$XattrKeyValue$Builder attribute = JNI$XattrKeyValue.newBuilder().setName(entry.getKey());
            if (!Strings.isNullOrEmpty(entry.getValue())) {
                attribute.setValue(ByteString.copyFromUtf8(entry.getValue()));
            }
            attributeList.add(attribute.build());
        }
        sendXattrs(buildPath(filename), attributeList);
    }

    @SneakyThrows
    private void sendXattrs(final ByteString filename,
                           final List<JNI$XattrKeyValue> attributes) {
        checkState(credentials != null, "No user credentials specified.");
        // Credentials are checked first, but an empty list returns before the timer starts, so no
        // SET_XATTR sample is recorded.
        if (attributes.isEmpty()) {
            return;
        }

        final LatencyTimer lt = operationLatency.startTimer();
        try {
            rpcClient.setXattrs(credentials, filename, attributes);
        } catch (DispatcherException e) {
            // Error messages use the full built path, not the caller's relative name.
            throw translateException(e, filename.toStringUtf8());
        } finally {
            lt.record(OperationType.SET_XATTR.toString());
        }
    }

    /**
     * @param filename relative file path
     * @return file path for client API
     */
    private ByteString buildPath(final String filename) {
        // Builds the separator, then volumeId joined to the working directory passed through
        // trimSeparators, then a separator and the normalized name. An empty subpath adds nothing,
        // so the result names the working directory itself.
        assert workingDirectory.startsWith(File.separator);
        final StringBuilder path = new StringBuilder(File.separator);
        path.append(FileSystemClient.trimSeparators(volumeId + workingDirectory));
        final String subpath = FileSystemClient.normalizePath(FileSystemClient.trimSeparators(filename));
        if (!Strings.isNullOrEmpty(subpath)) {
            path.append(File.separator);
            path.append(subpath);
        }
        return ByteString.copyFromUtf8(path.toString());
    }

    /**
     * Both flags give statFilterAll, only excludeAcl gives statFilterNoAcl, only excludeXattrs
     * gives statFilterNoXattrs, and neither gives the default instance, which sets no exclusion.
     */
    static MRCLOWLEVEL$StatFilter statFilter(boolean excludeAcl, boolean excludeXattrs) {
        if (excludeAcl || excludeXattrs) {
            if (excludeAcl && excludeXattrs) {
                return statFilterAll;
            } else if (excludeAcl) {
                return statFilterNoAcl;
            } else {
                assert excludeXattrs;
                return statFilterNoXattrs;
            }
        } else {
            return MRCLOWLEVEL$StatFilter.getDefaultInstance();
        }
    }

    /**
     * ENOENT and EACCES are wrapped with the server message plus the name; every other code
     * returns the original exception, which compiles only because DispatcherException is itself an
     * IOException.
     */
    static IOException translateException(final DispatcherException e,
                                          final String filename) {
        switch(e.getPosixError()) {
            case POSIX_ERROR_ENOENT:
                return new NoSuchFileException(e.getMessage() + ": " + filename);
            case POSIX_ERROR_EACCES:
                return new AccessDeniedException(e.getMessage() + ": " + filename);
            default:
                return e;
        }
    }
}
