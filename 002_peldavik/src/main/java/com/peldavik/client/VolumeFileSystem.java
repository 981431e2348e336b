/*
 * Adapts a remote volume to the client FileSystem interface: each operation checks its arguments,
 * turns a caller path into an absolute volume path with toRpcPath, calls the shared RpcClient with
 * the instance's credentials, and maps POSIX error codes to java.nio.file exceptions. Instances
 * are immutable: openVolumeById, openVolumeByName, withCredentials, changeDirectory and
 * withRootDirectory each return a new child that shares the parent's RpcClient and keeps a link to
 * it. Path and file operations need a volume id and credentials set first, so the usual order is
 * construct, open a volume, add credentials, then work on files. Every metadata call is timed in
 * one shared latency histogram.
 */
package com.peldavik.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.JNI$XattrKeyValue;
import com.peldavik.proto.JNI$XattrKeyValue$Builder;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.RPC$POSIXErrno;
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
 * Basic volume FS implementation using peldavik-jni to access a volume.
 */
public class VolumeFileSystem implements com.peldavik.client.FileSystem {
    /**
     * Shared by all instances; each operation starts a timer and records it in a finally block
     * under its operation name, so failed calls are timed too.
     */
    static final com.peldavik.monitoring.metrics.HistogramMetric operationLatency = new com.peldavik.monitoring.metrics
            .HistogramMetric("/java_client/operation/latency",
            "Total latency of java client operations", com.peldavik.monitoring.metrics.HistogramMetric.DEFAULT_BUCKETS);

    /**
     * Buffer size given to read and write handles; the default 8388608 bytes is 8 MiB.
     */
    public static final IntegerConstant maxBufferSize = new IntegerConstant("peldavik.jni.maxBufferSize", 8388608);

    final static String nameSeparator = ":";
    private final static String fileSeparator = File.separator;
    /**
     * Prebuilt stat filters, created once so statFilter can hand out shared instances instead of
     * building one per call.
     */
    private final static MRCLOWLEVEL$StatFilter excludeXattrsAndAclFilter = MRCLOWLEVEL$StatFilter.newBuilder().
            setExcludeXattrs(true).setExcludeAcl(true).build();
    private final static MRCLOWLEVEL$StatFilter excludeXattrsFilter = MRCLOWLEVEL$StatFilter.newBuilder().
                setExcludeXattrs(true).build();
    private final static MRCLOWLEVEL$StatFilter excludeAclFilter = MRCLOWLEVEL$StatFilter.newBuilder().
                setExcludeAcl(true).build();

    /**
     * Shared by every filesystem derived from the same root; only the instance with ownsRpcClient
     * set shuts it down.
     */
    private final RpcClient rpcClient;
    /**
     * True only for an instance that built its own RpcClient; close uses it to decide whether to
     * shut the client down.
     */
    private final boolean ownsRpcClient;
    /** Filesystem this one was derived from, if any. */
    private final VolumeFileSystem parent;
    /**
     * Tenant domain, volume id and credentials stay null until a volume is opened or credentials
     * are attached through a derived instance.
     */
    private final String tenantDomain;
    private final String volumeId;
    private final RPC$UserCredentials credentials;
    /**
     * Always starts with the separator and, when set through changeDirectory, also ends with it;
     * "/" means the volume root.
     */
    private final String workingDirectory;

    /** To open a volume after creation. */
    public VolumeFileSystem(final RpcClient rpcClient) {
        // Wraps a client owned by the caller, so close on this instance never shuts it down.
        this.rpcClient = rpcClient;
        this.parent = null;
        this.workingDirectory = fileSeparator;
        this.tenantDomain = null;
        this.volumeId = null;
        this.credentials = null;
        this.ownsRpcClient = false;
    }

    /** FileSystem without volume. Requires {@link #openVolumeById(String)} or {@link #openVolumeByName(String)} to do anything. */
    public VolumeFileSystem(final String[] registryHosts, final com.peldavik.foundation.Configuration configuration,
            final String localEndpoint, final DIRTYPES$ServiceOrDeviceType endpointDeviceType, final long maxMessageSize,
            final RetryOptions$RetryBehavior retryBehavior,
            final boolean sslRequested,
            final REMOTECONFIGURATION$RemoteClientConfiguration domainConfiguration) {

        this.workingDirectory = fileSeparator;
        this.tenantDomain = null;
        this.volumeId = null;
        this.credentials = null;
        // Builds a private client with a fixed maximum message size of 134217728 bytes (128 MiB);
        // ownsRpcClient is then set so close can shut it down.
        this.rpcClient = new RpcClient(registryHosts, configuration, localEndpoint, endpointDeviceType,
                134217728L, retryBehavior, false, false, sslRequested, domainConfiguration, true);
        this.ownsRpcClient = true;
        this.parent = null;
    }

    /**
     * Child bound to a volume: shares the parent's client and credentials, and a null or empty
     * working directory means the volume root. The assert only runs when Java assertions are
     * enabled.
     */
    private VolumeFileSystem(final VolumeFileSystem parent, final String tenantDomain,
            final String volumeId,
            final String workingDirectory) {
        this.parent = parent;
        this.ownsRpcClient = false;
        this.tenantDomain = tenantDomain;
        this.volumeId = volumeId;
        this.rpcClient = parent.rpcClient;
        this.credentials = parent.credentials;
        if(Strings.isNullOrEmpty(workingDirectory)) {
            this.workingDirectory = fileSeparator;
        } else {
            assert workingDirectory.startsWith(File.separator);
            this.workingDirectory = workingDirectory;
        }
    }

    /**
     * Child that swaps only the credentials, keeping volume, tenant domain and working directory
     * of the parent.
     */
    private VolumeFileSystem(final VolumeFileSystem parent, final RPC$UserCredentials credentials) {
        this.parent = parent;
        this.ownsRpcClient = false;
        this.credentials = credentials;
        this.rpcClient = parent.rpcClient;
        this.tenantDomain = parent.tenantDomain;
        this.volumeId = parent.volumeId;
        this.workingDirectory = parent.workingDirectory;
    }

    /**
     * Rejects null credentials so later operations, which check for credentials, can work on the
     * returned instance.
     */
    @Override
    public com.peldavik.client.FileSystem withCredentials(final RPC$UserCredentials credentials) {
        Preconditions.checkArgument(credentials != null, "No user credentials given.");
        return new VolumeFileSystem(this, credentials);
    }

    @Override
    public RPC$UserCredentials getUserCredentials() {
        return credentials;
    }

    @Override
    public String getTenantDomain() {
        return tenantDomain;
    }

    @Override
    @SneakyThrows
    public com.peldavik.client.FileSystem openVolumeById(final String volumeId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeId), "No volume id specified.");

        try {
            return new VolumeFileSystem(this, rpcClient.resolveTenantDomain(volumeId), volumeId, null);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (RPC$POSIXErrno.POSIX_ERROR_ENOENT == e.getPosixError()) {
                throw new BucketNotFoundException(volumeId);
            }
            throw e;
        }
    }

    /**
     * Name resolution is per user, so credentials are required, and the child's tenant domain is
     * taken from those credentials rather than from a lookup.
     */
    @Override
    @SneakyThrows
    public com.peldavik.client.FileSystem openVolumeByName(final String volumeName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeName), "No volume name specified.");
        Preconditions.checkArgument(credentials != null, "No user credentials specified.");
        try {
            final String localVolumeId = rpcClient.resolveVolumeId(credentials, volumeName);
            assert(!Strings.isNullOrEmpty(localVolumeId)): "Volume could not be resolved but ENOENT was not reported.";
            return new VolumeFileSystem(this, credentials.getTenantDomain(), localVolumeId, null);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if(RPC$POSIXErrno.POSIX_ERROR_ENOENT == e.getPosixError()) {
                throw new com.peldavik.client.BucketNotFoundException(volumeName);
            }
            throw e;
        }
    }


    /**
     * @param workingDirectory Working directory relative to the volume root.
     */
    @Override
    public com.peldavik.client.FileSystem changeDirectory(final String workingDirectory) {
        // Double separators are rejected outright, not collapsed.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(workingDirectory), "No working directory specified.");
        Preconditions.checkArgument(!workingDirectory.contains(File.separator + File.separator), "Invalid working directory.");
        Preconditions.checkState(!Strings.isNullOrEmpty(volumeId), "No volume id specified.");
        // Adds a leading and a trailing separator when missing, e.g. "a/b" becomes "/a/b/" and
        // "/a/" stays as is; the result is taken relative to the volume root, not to the current
        // working directory.
        String relativePath = workingDirectory;
        if (!workingDirectory.startsWith(File.separator)) {
            relativePath = File.separator + relativePath;
        }

        if (!workingDirectory.endsWith(File.separator)) {
            relativePath = relativePath + File.separator;
        }

        return new VolumeFileSystem(this, this.tenantDomain, this.volumeId, relativePath);
    }

    @Override
    public boolean isInSubdirectory() {
        // The root "/" has the same length as the separator, so it gives false; "/a/" (length 3)
        // gives true.
        return workingDirectory.length() > fileSeparator.length();
    }

    @Override
    public com.peldavik.client.FileSystem withRootDirectory() {
        // Same volume and tenant, with the working directory reset to the volume root.
        return new VolumeFileSystem(this, this.tenantDomain, this.volumeId, null);
    }

    @Override
    public FileInfo resolvePath(final String file) {
        Preconditions.checkState(!Strings.isNullOrEmpty(volumeId), "No volume id specified.");
        // Pairs the normalized working directory with the normalized file path stripped of leading
        // and trailing separators; no RPC is made.
        return new FileInfo(
                com.peldavik.client.FileSystem.normalizePath(workingDirectory),
                com.peldavik.client.FileSystem.trimSeparators(com.peldavik.client.FileSystem.normalizePath(file)));
    }

    @Override
    @SneakyThrows
    public void mkdir(final String directoryPath, final int mode, final Map<String, String> initialXattrs) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryPath), "No valid path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");

        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            // The directory is created first so the xattrs have a target; if setting them fails,
            // the directory stays in place.
            rpcClient.mkdir(credentials, toRpcPath(directoryPath), mode);
            if(initialXattrs != null) {
                setXattrs(directoryPath, initialXattrs);
            }
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            // ENOENT (missing parent) and ENOTDIR (parent is a file) become nio exceptions
            // carrying the caller's path; other POSIX errors, including EEXIST, pass through
            // unchanged.
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(directoryPath);
            } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(directoryPath);
            } else {
                throw e;
            }
        } finally {
            opTimer.record(MetadataOperation.MKDIR.toString());
        }
    }

    /** mkdir -p */
    @Override
    @SneakyThrows
    public void mkdirs(final String directoryPath, final int mode, final Map<String, String> initialXattrs) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryPath), "No valid path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");

        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        try {
            // Each prefix of the path is created in turn. If splitPath yields a, b, c, the loop
            // calls mkdir on "a/", "a/b/" and "a/b/c/". Each of those calls also records its own
            // MKDIR timing inside this MKDIRS one.
            final String[] dirs = com.peldavik.client.FileSystem.splitPath(directoryPath);
            if (null == dirs) {
                return;
            }
            StringBuilder completePath = new StringBuilder();
            boolean lastDirectoryExisted = false;
            for (int i = 0; i < dirs.length; ++i) {
                completePath.append(dirs[i] + File.separator);
                try {
                    mkdir(completePath.toString(), mode, null);
                } catch (com.peldavik.foundation.PosixErrorException e) {
                    // EEXIST on a middle component is ignored so existing parents can be reused;
                    // on the last component it is only noted, so the xattrs below still get
                    // applied before FileAlreadyExistsException is thrown.
                    if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EEXIST && i == dirs.length - 1) {
                        /* mkdirs throws an exception if the last directory in the path already exists. */
                        lastDirectoryExisted = true;
                    } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOTDIR) {
                        throw new java.nio.file.NotDirectoryException(e.getMessage() + ": " + completePath.toString());
                    } else if (e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EEXIST) {
                        throw e;
                    }
                } catch (java.nio.file.NoSuchFileException e) {
                    // A missing parent at this point means the preceding component was not created
                    // or seen, which this method reports as access denied for the whole path.
                    throw new AccessDeniedException(directoryPath);
                }
            }
            if(initialXattrs != null) {
                // completePath now holds the last component with a trailing separator, the same
                // directory the caller named.
                setXattrs(completePath.toString(), initialXattrs);
            }
            if (lastDirectoryExisted) {
                throw new FileAlreadyExistsException(directoryPath);
            }
        } finally {
            opTimer.record(MetadataOperation.MKDIRS.toString());
        }
    }

    @Override
    @SneakyThrows
    public void rmdir(final String directoryPath) {
        // An empty path is allowed only when the working directory is below the root, so the call
        // then removes the working directory itself; the volume root can't be removed this way.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(directoryPath) || workingDirectory.length() > 1, "No valid path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        try {
            rpcClient.rmdir(credentials, toRpcPath(directoryPath));
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(directoryPath);
            } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOTEMPTY) {
                throw new DirectoryNotEmptyException(directoryPath);
            } else {
                throw e;
            }
        } finally {
            opTimer.record(MetadataOperation.RMDIR.toString());
        }
    }

    /**
     * @param path Directory path.
     * @param filter File filter to check if files match.
     * @param offset Possibly null offset in directory.
     */
    @Override
    @SneakyThrows
    public Iterator<FileInfo> listDirectory(final String path, final Predicate<FileInfo> filter, final String offset,
            final int limit, final boolean excludeXattrs, final boolean excludeAcl) {
        // The offset is a cursor naming an entry inside the directory, so it must not contain a
        // separator.
        Preconditions.checkArgument(Strings.isNullOrEmpty(offset) || !offset.contains(File.separator),
                "Invalid ls cursor: " + offset);
        Preconditions.checkState(credentials != null, "No user credentials specified.");

        // Used only to name the directory in translated errors.
        final String directoryPath = com.peldavik.client.FileSystem.trimSeparators(workingDirectory + (path == null ? "" : path));
        try {
            // Stats the directory first with xattrs and ACL both requested; that stat's ENOENT or
            // EACCES surfaces here. The iterator then pages entries from the given offset up to
            // limit, applying filter and the stat filter chosen for the entries.
            return new DirectoryIterator(
                    rpcClient,
                    volumeId,
                    getStat(path, false, false),
                    credentials,
                    filter,
                    offset,
                    limit, statFilter(excludeXattrs, excludeAcl));
        } catch (com.peldavik.foundation.PosixErrorException e) {
            // A path that names a file rather than a directory is reported as an
            // IllegalArgumentException, not an IOException.
            Preconditions.checkArgument(e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_ENOTDIR, "No valid path specified.");
            throw translateError(e, directoryPath);
        }
    }

    @Override
    @SneakyThrows
    public void chown(final String path, final String chownExpression) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(chownExpression), "No new owner specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        // Resolved before the RPC only so that a NoSuchFileException can name the normalized path.
        final FileInfo fileInfo = resolvePath(path);
        try {
            rpcClient.chown(credentials, toRpcPath(path), chownExpression, "");
        } catch (com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(fileInfo.getPath());
            } else {
                throw e;
            }
        } finally {
            opTimer.record(MetadataOperation.CHOWN.toString());
        }
    }

    @Override
    @SneakyThrows
    public FileInfo getStat(final String path, final boolean excludeXattrs, final boolean excludeAcl) {
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        final FileInfo fileInfo = resolvePath(path);

        try {
            // The FileInfo from resolvePath carries the normalized path, and withStat attaches the
            // server's attributes; errors are mapped through translateError with that same path.
            return fileInfo.withStat(
                    rpcClient.stat(
                            credentials, toRpcPath(path), statFilter(excludeXattrs, excludeAcl)));
        } catch (com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, fileInfo.getPath());
        } finally {
            opTimer.record(MetadataOperation.STAT.toString());
        }
    }

    @Override
    @SneakyThrows
    public void move(final String from, final String to) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(from), "No valid source specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(to), "No valid target specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        final ByteString source = toRpcPath(from), target = toRpcPath(to);

        try {
            rpcClient.rename(credentials, source, target);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                // ENOENT can't say which side is missing, so both paths go in the message; ENOTDIR
                // is blamed on the target.
                throw new NoSuchFileException(source.toStringUtf8() + " or " + target.toStringUtf8());
            } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOTDIR) {
                throw new NotDirectoryException(target.toStringUtf8());
            }
            throw e;
        } finally {
            opTimer.record(MetadataOperation.MOVE.toString());
        }
    }

    @Override
    @SneakyThrows
    public void link(final String from, final String to) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(from), "No valid source specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(to), "No valid target specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        final ByteString source = toRpcPath(from), target = toRpcPath(to);

        try {
            // Only ENOENT is mapped, and it names the source; other errors pass through.
            rpcClient.link(credentials, source, target);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(source.toStringUtf8());
            }
            throw e;
        } finally {
            opTimer.record(MetadataOperation.LINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public void unlink(final String path) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "Requires unlink path.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            // Unlike delete, only ENOENT is mapped, and the message carries the full RPC path with
            // volume id instead of the caller's path.
            rpcClient.unlink(credentials, toRpcPath(path));
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new NoSuchFileException(toRpcPath(path).toStringUtf8());
            }
            throw e;
        } finally {
            opTimer.record(MetadataOperation.UNLINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public void symlink(final String path, final String target) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "Requires symlink.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(target), "Requires symlink target.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            // The target is sent as given, in UTF-8, without being resolved against the volume or
            // working directory.
            rpcClient.symlink(credentials, toRpcPath(path), ByteString.copyFromUtf8(target));
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EEXIST) {
                throw new FileAlreadyExistsException(toRpcPath(path).toStringUtf8());
            }
            throw e;
        } finally {
            opTimer.record(MetadataOperation.SYMLINK.toString());
        }
    }

    @Override
    @SneakyThrows
    public FileHandle openFile(final String path, final int permissions,
            final long offset,
            final int openingFlags,
            final long lockTimeout) {
        Preconditions.checkArgument(openingFlags >= 0, "Invalid opening flags.");
        Preconditions.checkArgument(offset >= 0, "Invalid offset.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "No valid file path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        // A request containing bit 2 is rejected. The `& 0` check never fails, so it has no
        // effect.
        Preconditions.checkArgument((openingFlags & 2) == 0,
                "No O_RDWR in flags");
        Preconditions.checkArgument((openingFlags & 0) == 0,
                "No O_RDONLY in flags");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        final ByteString filePath = toRpcPath(path);

        try {
            final long handle;
            // Files are always opened write-only.
            if (lockTimeout > 0) {
                handle = rpcClient.openWithLockTimeout(credentials, filePath, permissions,
                        openingFlags | 1, lockTimeout);
            } else {
                handle = rpcClient.open(credentials, filePath, permissions,
                        openingFlags | 1);
            }

            // The handle starts writing at offset and buffers up to maxBufferSize as read when
            // opened.
            return new WriteFileHandle(this.credentials, rpcClient, handle,
                    maxBufferSize.get(), offset);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.OPEN.toString());
        }
    }

    @Override
    @SneakyThrows
    public ReadFileHandle openFileForRead(final String path, final long offset, final long length) {
        Preconditions.checkArgument(offset >= 0, "Invalid offset.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "No valid file path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final ByteString filePath = toRpcPath(path);
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            // The open flags are fixed here. The end bound is offset plus length, e.g. offset 100
            // and length 50 give 150; a length of 0 or less means read to the end, with
            // Long.MAX_VALUE as the bound.
            return new BoundedReadFileHandle(
                    credentials, rpcClient, rpcClient.openForRead(credentials, filePath, 0, true, false).getFileHandle(),
                    maxBufferSize.get(), offset, length <= 0 ? Long.MAX_VALUE : offset + length);
        } catch (com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.OPEN.toString());
        }
    }

    @Override
    @SneakyThrows
    public void delete(final String path) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "No valid file path specified.");
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            // Same RPC as unlink, but errors go through translateError, so EACCES also becomes
            // AccessDeniedException and messages use the caller's path.
            rpcClient.unlink(credentials, toRpcPath(path));
        } catch (com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.DELETE.toString());
        }
    }

    @Override
    public void close() {
        // A derived instance passes the call up its parent chain, so closing any child reaches the
        // root; the root shuts the client down only if it built it.
        if(parent != null) {
            parent.close();
        } else if(ownsRpcClient) {
            rpcClient.shutdown();
        }
    }

    @Override
    public String getClientUuid() {
        return rpcClient.getClientUuid();
    }

    @Override
    @SneakyThrows
    public GlobalTypes$AccessControlList getAcl(final String path) {
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        final GlobalTypes$AccessControlList acl;
        try {
            // Assigned inside the try so the timer is recorded in finally before the result is
            // returned.
            acl = rpcClient.getAcl(credentials, toRpcPath(path));
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.GET_ACL.toString());
        }

        return acl;
    }

    @Override
    @SneakyThrows
    public void setAcl(final String path, final GlobalTypes$AccessControlList acl) {
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();

        try {
            rpcClient.setAcl(credentials, toRpcPath(path), acl);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.SET_ACL.toString());
        }
    }

    @Override
    @SneakyThrows
    public ReusableBuffer getXattr(final String path, final String name) {
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        final ReusableBuffer attribute;
        try {
            attribute = rpcClient.getXattr(credentials, toRpcPath(path), name);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, path);
        } finally {
            opTimer.record(MetadataOperation.GET_XATTR.toString());
        }

        return attribute;
    }

    @Override
    public void setXattr(final String path, final String name, final String value,
            final MRCLOWLEVEL$XATTR_FLAGS flag) {
        // The flag is sent only when given. A null or empty value leaves the value field unset, so
        // an empty string and null are treated alike.
        final JNI$XattrKeyValue$Builder xattr = JNI$XattrKeyValue.newBuilder().setName(name);
        if(flag != null) {
            xattr.setFlags(flag.getNumber());
        }
        if (!Strings.isNullOrEmpty(value)) {
            xattr.setValue(ByteString.copyFromUtf8(value));
        }

        sendXattrs(toRpcPath(path), Lists.newArrayList(xattr.build()));
    }

    @Override
    public void setXattrOption(final String path, final String name, final String value,
            final boolean shouldExist) {
        final JNI$XattrKeyValue$Builder xattr =
                JNI$XattrKeyValue.newBuilder().setName(name);
        // Only shouldExist picks the flag number; value handling is the same as in setXattr.
        xattr.setFlags(shouldExist ? 2 : 1);

        if (!Strings.isNullOrEmpty(value)) {
            xattr.setValue(ByteString.copyFromUtf8(value));
        }

        sendXattrs(toRpcPath(path), Lists.newArrayList(xattr.build()));
    }

    @Override
    public void setXattrs(final String path, final Map<String, String> xattrs) {
        // No flags are set on these entries; empty or null values leave the value unset. An empty
        // map sends nothing.
        final List<JNI$XattrKeyValue> xattrOperations = Lists.newArrayList();
        for(final Map.Entry<String, String> xattr : xattrs.entrySet()) {
            final JNI$XattrKeyValue$Builder xattrOp = JNI$XattrKeyValue.newBuilder().setName(xattr.getKey());
            if (!Strings.isNullOrEmpty(xattr.getValue())) {
                xattrOp.setValue(ByteString.copyFromUtf8(xattr.getValue()));
            }
            xattrOperations.add(xattrOp.build());
        }
        sendXattrs(toRpcPath(path), xattrOperations);
    }

    @SneakyThrows
    private void sendXattrs(final ByteString file, final List<JNI$XattrKeyValue> xattrs) {
        // Credentials are checked before the empty-list shortcut, so even an empty update fails
        // without credentials; an empty list returns without an RPC or a timing record.
        Preconditions.checkState(credentials != null, "No user credentials specified.");
        if(xattrs.isEmpty()) {
            return;
        }
        final com.peldavik.monitoring.metrics.MetricTimer opTimer = VolumeFileSystem.operationLatency.startTimer();
        try {
            rpcClient.setXattrs(credentials, file, xattrs);
        } catch (final com.peldavik.foundation.PosixErrorException e) {
            throw translateError(e, file.toStringUtf8());
        } finally {
            opTimer.record(MetadataOperation.SET_XATTR.toString());
        }
    }

    /**
     * Builds the absolute server path: a separator, the normalized volume id joined to the working
     * directory, then a separator and the trimmed, normalized file path when that path is not
     * empty. A file that normalizes to empty therefore addresses the working directory itself.
     */
    private ByteString toRpcPath(final String file) {
        assert(workingDirectory.startsWith(File.separator));

        StringBuilder canonicalPath = new StringBuilder(File.separator);
        canonicalPath.append(com.peldavik.client.FileSystem.normalizePath(this.volumeId + workingDirectory));

        final String path = com.peldavik.client.FileSystem.trimSeparators(com.peldavik.client.FileSystem.normalizePath(file));
        if (!Strings.isNullOrEmpty(path)) {
            canonicalPath.append(File.separator);
            canonicalPath.append(path);
        }
        return ByteString.copyFromUtf8(canonicalPath.toString());
    }

    /**
     * Maps each of the four flag combinations to one prebuilt filter instance, so repeated stats
     * allocate no new filters.
     */
    static MRCLOWLEVEL$StatFilter statFilter(final boolean excludeXattrs, final boolean excludeAcl) {
        if (!excludeXattrs && !excludeAcl) {
            return excludeXattrsAndAclFilter;
        } else if (excludeXattrs && excludeAcl) {
            return MRCLOWLEVEL$StatFilter.getDefaultInstance();
        } else if(excludeXattrs) {
            return excludeAclFilter;
        } else {
            assert excludeAcl;
            return excludeXattrsFilter;
        }
    }

    /**
     * Only ENOENT and EACCES are turned into new exceptions that append the path to the server
     * message; any other error is returned as it is, and callers throw the result.
     */
    static IOException translateError(final com.peldavik.foundation.PosixErrorException e, final String filePath) {
        switch(e.getPosixError()) {
        case POSIX_ERROR_ENOENT:
            return new java.nio.file.NoSuchFileException(e.getMessage() + ": " + filePath);
        case POSIX_ERROR_EACCES:
            return new AccessDeniedException(e.getMessage() + ": " + filePath);
        default:
            return e;
        }
    }
}
