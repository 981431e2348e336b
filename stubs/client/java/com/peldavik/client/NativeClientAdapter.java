package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES$GetVolumeTenantRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.JNI$SetXattrRequest;
import com.peldavik.proto.JNI$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$GetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL$LinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL$MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes$Builder;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirRequest;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirResponse;
import com.peldavik.proto.MRCLOWLEVEL$RenameRequest;
import com.peldavik.proto.MRCLOWLEVEL$RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrsRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrsRequest;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$SymlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native client library behind JniAdapterBridge (the original is outside code).
 * stubs/client/clientjni.c forwards every native of JniAdapterBridge to the static method of the
 * same name and signature here. An adapter is an RPC client of the project (RpcClientBuilder on the
 * registries it is given); paths are "/<volume uuid>/a/b" and are resolved entry by entry from
 * the volume's root directory (id 1) with the metadata service's low-level RPCs (target
 * "volume:<uuid>"); volume names and tenants come from the registry. Results follow the native
 * convention: a value &gt;= 0, or -errno. Connections are plain (the SSL options of the command
 * line are not applied). File contents (create, open, read, write, close and the repair calls)
 * need the data service's I/O path, which this stand-in does not have: they fail with EOPNOTSUPP.
 */
final class NativeClientAdapter {

    private static final long ROOT_ID = 1;
    private static final int ENOENT = 2;
    private static final int EIO = 5;
    private static final int ENOMEM = 12;
    private static final int EACCES = 13;
    private static final int EEXIST = 17;
    private static final int EINVAL = 22;
    private static final int ERANGE = 34;
    private static final int ENODATA = 61;
    private static final int EOPNOTSUPP = 95;
    private static final int SET_OWNER = 2;
    private static final int SET_GROUP = 4;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Adapter> adapters = new ConcurrentHashMap<>();

    private NativeClientAdapter() {
    }

    /** One client: its RPC client and the client uuid it reports. */
    private static final class Adapter {
        final RpcClient rpcClient;
        final ClientFactory clients;
        final DIRVOLUMESServiceClient volumes;
        final String uuid;

        Adapter(RpcClient rpcClient, String uuid) {
            this.rpcClient = rpcClient;
            this.clients = new ClientFactory(rpcClient.getChannelFactory());
            this.volumes = new DIRVOLUMESServiceClient(rpcClient.getChannelFactory().createChannel(
                    ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions$RetryBehavior.ONCE_PER_TARGET));
            this.uuid = uuid;
        }
    }

    /** A path split into its volume and the names below the volume root. */
    private static final class Path {
        final String volume;
        final String[] names;

        Path(byte[] path) {
            String[] parts = Arrays.stream(new String(path, java.nio.charset.StandardCharsets.UTF_8).split("/"))
                    .filter(s -> !s.isEmpty()).toArray(String[]::new);
            if (parts.length == 0) {
                throw new IllegalArgumentException("no volume in path");
            }
            volume = parts[0];
            names = Arrays.copyOfRange(parts, 1, parts.length);
        }

        ByteString lastName() {
            return ByteString.copyFromUtf8(names[names.length - 1]);
        }
    }

    /** Thrown inside an operation to return -errno. */
    private static final class Errno extends Exception {
        final int errno;

        Errno(int errno) {
            super(null, null, false, false);
            this.errno = errno;
        }
    }

    private interface Operation {
        long run() throws Exception;
    }

    /**
     * Runs op under the caller's credentials (FileSystemClient.PRIVILEGED_CREDENTIALS: as the service
     * itself, with no user delegated); maps failures to -errno.
     */
    private static long call(byte[] credentials, Operation op) {
        try (RpcControl$Scope scope = RpcControl.withDelegation(credentials == null
                || FileSystemClient.PRIVILEGED_CREDENTIALS.equals(RPC$UserCredentials.parseFrom(credentials))
                ? null : RPC$UserCredentials.parseFrom(credentials))) {
            return op.run();
        } catch (Errno e) {
            return -e.errno;
        } catch (IllegalArgumentException e) {
            return -EINVAL;
        } catch (Exception e) {
            return -errnoOf(new ErrorResponseException(e));
        }
    }

    private static int errnoOf(ErrorResponseException e) {
        RPC$ErrorType type = e.getErrorType();
        if (type == RPC$ErrorType.ERRNO && e.getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_NONE) {
            return e.getPosixErrno().getNumber();
        } else if (type == RPC$ErrorType.ACCESS_DENIED) {
            return EACCES;
        } else if (type == RPC$ErrorType.ENTITY_NOT_FOUND) {
            return ENOENT;
        } else if (type == RPC$ErrorType.ENTITY_EXISTS_ALREADY) {
            return EEXIST;
        }
        return EIO;
    }

    private static Adapter adapter(long handle) throws Errno {
        Adapter adapter = adapters.get(handle);
        if (adapter == null) {
            throw new Errno(EINVAL);
        }
        return adapter;
    }

    private static RetryOptions$RetryBehavior retry(int mode) {
        switch (mode) {
        case 1:
            return RetryOptions$RetryBehavior.INFINITELY;
        case 3:
            return RetryOptions$RetryBehavior.INTERACTIVE;
        case 4:
            return RetryOptions$RetryBehavior.ONCE_PER_TARGET;
        case 5:
            return RetryOptions$RetryBehavior.NEVER;
        default:
            return RetryOptions$RetryBehavior.ONCE_PER_TARGET;
        }
    }

    private static MRCLOWLEVELServiceClient metadata(long handle, int retryMode, String volume) throws Errno {
        return adapter(handle).clients.createLowLevelClientAt("volume:" + volume, retry(retryMode));
    }

    /** The stat of the entry names[0..count[ below the volume root. */
    private static MRCLOWLEVEL$Stat lookup(MRCLOWLEVELServiceClient mrc, Path path, int count) {
        MRCLOWLEVEL$Stat stat = mrc.getAttr(MRCLOWLEVEL$GetAttrRequest.newBuilder().setVolumeUuid(path.volume)
                .setFileOrDirectoryId(ROOT_ID).build()).getStat();
        for (int i = 0; i < count; i++) {
            stat = mrc.lookupEntry(MRCLOWLEVEL$LookupRequest.newBuilder().setVolumeUuid(path.volume)
                    .setParentId(stat.getFileId()).setName(ByteString.copyFromUtf8(path.names[i])).build()).getStat();
        }
        return stat;
    }

    private static long idOf(MRCLOWLEVELServiceClient mrc, Path path) {
        return path.names.length == 0 ? ROOT_ID : lookup(mrc, path, path.names.length).getFileId();
    }

    /** The id of the parent directory of a path below the volume root. */
    private static long parentOf(MRCLOWLEVELServiceClient mrc, Path path) throws Errno {
        if (path.names.length == 0) {
            throw new Errno(EINVAL);
        }
        return path.names.length == 1 ? ROOT_ID : lookup(mrc, path, path.names.length - 1).getFileId();
    }

    /** Writes a message to buffer[0, size[ (limit = size); ENOMEM if it does not fit. */
    private static int put(ByteBuffer buffer, Message message) throws Errno {
        byte[] bytes = message.toByteArray();
        if (bytes.length > buffer.capacity()) {
            throw new Errno(ENOMEM);
        }
        buffer.clear();
        buffer.duplicate().put(bytes);
        buffer.limit(bytes.length);
        return 0;
    }

    private static MRCLOWLEVEL$StatFilter filter(boolean noPosix, boolean noXattrs, boolean noAcl) {
        return MRCLOWLEVEL$StatFilter.newBuilder().setExcludePosixAttrs(noPosix).setExcludeXattrs(noXattrs)
                .setExcludeAcl(noAcl).build();
    }

    // ---- adapter ----

    static long createAdapter(String[] registries, String[] args, int clientType, boolean lazyConnect,
            byte[] remoteConfiguration) {
        String uuid = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--uuid".equals(args[i])) {
                uuid = args[i + 1];
            }
        }
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            hostName = "localhost";
        }
        RpcClient rpcClient = new RpcClientBuilder().setRegistryServices(registries, hostName).build();
        rpcClient.start();
        long handle = nextHandle.getAndIncrement();
        adapters.put(handle, new Adapter(rpcClient, uuid != null ? uuid : UUID.randomUUID().toString()));
        return handle;
    }

    static boolean releaseAdapter(long handle) {
        Adapter adapter = adapters.remove(handle);
        if (adapter != null) {
            adapter.rpcClient.shutdown();
        }
        return adapter != null;
    }

    static String clientUuid(long handle) {
        Adapter adapter = adapters.get(handle);
        return adapter == null ? null : adapter.uuid;
    }

    // ---- volumes (registry); null for an unknown volume ----

    static String getVolumeName(long handle, int retryMode, byte[] credentials, String volumeUuid) {
        String[] result = new String[1];
        call(credentials, () -> {
            DIRVOLUMES$GetVolumesResponse response = adapter(handle).volumes.getVolumes(
                    DIRVOLUMES$GetVolumesRequest.newBuilder().addUuid(volumeUuid).build());
            result[0] = response.getVolumeCount() == 0 ? null : response.getVolume(0).getName();
            return 0;
        });
        return result[0];
    }

    static String resolveVolumeUuid(long handle, int retryMode, byte[] credentials, String volumeName) {
        String[] result = new String[1];
        call(credentials, () -> {
            DIRVOLUMES$ResolveVolumeNameRequest$Builder request =
                    DIRVOLUMES$ResolveVolumeNameRequest.newBuilder().setName(volumeName);
            if (credentials != null) {
                request.setTenantDomain(RPC$UserCredentials.parseFrom(credentials).getTenantDomain());
            }
            String uuid = adapter(handle).volumes.resolveVolumeName(request.build()).getVolumeUuid();
            result[0] = uuid.isEmpty() ? null : uuid;
            return 0;
        });
        return result[0];
    }

    /** The tenant of a volume (JniClient passes the volume uuid). */
    static String resolveVolumeTenantId(long handle, int retryMode, String volumeUuid) {
        String[] result = new String[1];
        call(null, () -> {
            result[0] = adapter(handle).volumes.getVolumeTenant(
                    DIRVOLUMES$GetVolumeTenantRequest.newBuilder().setVolumeUuid(volumeUuid).build())
                    .getTenantDomain();
            return 0;
        });
        return result[0];
    }

    // ---- namespace (metadata service) ----

    static int mkdir(long handle, int retryMode, byte[] credentials, byte[] path, int mode) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            mrc.mkdir(MRCLOWLEVEL$MkdirRequest.newBuilder().setVolumeUuid(p.volume).setParentId(parentOf(mrc, p))
                    .setName(p.lastName()).setMode(mode).build());
            return 0;
        });
    }

    static int rmdir(long handle, int retryMode, byte[] credentials, byte[] path) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            mrc.rmdir(MRCLOWLEVEL$RmdirRequest.newBuilder().setVolumeUuid(p.volume).setParentId(parentOf(mrc, p))
                    .setName(p.lastName()).build());
            return 0;
        });
    }

    static int rmdirByParentAndName(long handle, int retryMode, byte[] credentials, byte[] parentPath,
            long parentId, byte[] name) {
        return (int) call(credentials, () -> {
            Path p = new Path(parentPath);
            metadata(handle, retryMode, p.volume).rmdir(MRCLOWLEVEL$RmdirRequest.newBuilder()
                    .setVolumeUuid(p.volume).setParentId(parentId).setName(ByteString.copyFrom(name)).build());
            return 0;
        });
    }

    static int readdir(long handle, int retryMode, byte[] credentials, byte[] path, byte[] cursor, int maxFiles,
            int maxBytes, boolean noPosix, boolean noXattrs, boolean noAcl, boolean aggregate, ByteBuffer out) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            MRCLOWLEVEL$ReaddirRequest$Builder request = MRCLOWLEVEL$ReaddirRequest.newBuilder()
                    .setVolumeUuid(p.volume).setDirectoryId(idOf(mrc, p)).setLimitDirectoryEntriesCount(maxFiles)
                    .setStatFilter(filter(noPosix, noXattrs, noAcl));
            if (cursor != null) {
                request.setIterationCursor(ByteString.copyFrom(cursor));
            }
            MRCLOWLEVEL$ReaddirResponse response = mrc.readdir(request.build());
            MRCLOWLEVEL$DirectoryEntries entries = MRCLOWLEVEL$DirectoryEntries.newBuilder()
                    .addAllEntries(response.getEntriesList()).setIterationCursor(response.getIterationCursor()).build();
            if (entries.getSerializedSize() > maxBytes) {
                throw new Errno(ENOMEM);
            }
            return put(out, entries);
        });
    }

    static int rename(long handle, int retryMode, byte[] credentials, byte[] from, byte[] to) {
        return (int) call(credentials, () -> {
            Path source = new Path(from);
            Path target = new Path(to);
            if (!source.volume.equals(target.volume)) {
                throw new Errno(18); // EXDEV
            }
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, source.volume);
            mrc.rename(MRCLOWLEVEL$RenameRequest.newBuilder().setVolumeUuid(source.volume)
                    .setParentId(parentOf(mrc, source)).setName(source.lastName())
                    .setNewParentId(parentOf(mrc, target)).setNewName(target.lastName()).build());
            return 0;
        });
    }

    static int link(long handle, int retryMode, byte[] credentials, byte[] from, byte[] to) {
        return (int) call(credentials, () -> {
            Path source = new Path(from);
            Path target = new Path(to);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, source.volume);
            mrc.link(MRCLOWLEVEL$LinkRequest.newBuilder().setVolumeUuid(source.volume)
                    .setFileOrDirectoryId(idOf(mrc, source)).setNewParentId(parentOf(mrc, target))
                    .setNewName(target.lastName()).build());
            return 0;
        });
    }

    /** Creates the symlink linkPath pointing at target (JniClient.createSymlink(creds, linkPath, target)). */
    static int symlink(long handle, int retryMode, byte[] credentials, byte[] linkPath, byte[] target) {
        return (int) call(credentials, () -> {
            Path p = new Path(linkPath);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            mrc.symlink(MRCLOWLEVEL$SymlinkRequest.newBuilder().setVolumeUuid(p.volume)
                    .setParentId(parentOf(mrc, p)).setName(p.lastName()).setLink(ByteString.copyFrom(target)).build());
            return 0;
        });
    }

    static int unlink(long handle, int retryMode, byte[] credentials, byte[] path) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            mrc.unlink(MRCLOWLEVEL$UnlinkRequest.newBuilder().setVolumeUuid(p.volume).setParentId(parentOf(mrc, p))
                    .setName(p.lastName()).build());
            return 0;
        });
    }

    static int getAttr(long handle, int retryMode, byte[] credentials, byte[] path, boolean noPosix,
            boolean noXattrs, boolean noAcl, ByteBuffer out) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            return put(out, mrc.getAttr(MRCLOWLEVEL$GetAttrRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p)).setStatFilter(filter(noPosix, noXattrs, noAcl)).build())
                    .getStat());
        });
    }

    static int getAttrById(long handle, int retryMode, byte[] credentials, String volume, long id, ByteBuffer out) {
        return (int) call(credentials, () -> put(out, metadata(handle, retryMode, volume).getAttr(
                MRCLOWLEVEL$GetAttrRequest.newBuilder().setVolumeUuid(volume).setFileOrDirectoryId(id).build())
                .getStat()));
    }

    static int chown(long handle, int retryMode, byte[] credentials, byte[] path, String owner, String group) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            MRCLOWLEVEL$PosixAttributes$Builder attributes = MRCLOWLEVEL$PosixAttributes.newBuilder();
            int toSet = 0;
            if (owner != null && !owner.isEmpty()) {
                attributes.setOwner(owner);
                toSet |= SET_OWNER;
            }
            if (group != null && !group.isEmpty()) {
                attributes.setGroup(group);
                toSet |= SET_GROUP;
            }
            mrc.setAttr(MRCLOWLEVEL$SetAttrRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p))
                    .setStbuf(MRCLOWLEVEL$Stat.newBuilder().setPosixAttrs(attributes)).setToSet(toSet).build());
            return 0;
        });
    }

    /** The size of the attribute's value (buffer null), or the value put into the buffer. */
    static int getXattr(long handle, int retryMode, byte[] credentials, byte[] path, String name, ByteBuffer out) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            MRCLOWLEVEL$Stat stat = lookupStat(mrc, p);
            ByteString value = null;
            for (GlobalTypes$XAttr attribute : stat.getXattrs().getXattrsList()) {
                if (attribute.getName().equals(name)) {
                    value = attribute.getValue();
                }
            }
            if (value == null) {
                value = mrc.getXattr(MRCLOWLEVEL$GetXattrRequest.newBuilder().setVolumeUuid(p.volume)
                        .setFileOrDirectoryId(stat.getFileId()).setName(name).build()).getValue();
            }
            if (out == null) {
                return value.size();
            }
            if (value.size() > out.remaining()) {
                throw new Errno(ERANGE);
            }
            value.copyTo(out.duplicate());
            return value.size();
        });
    }

    private static MRCLOWLEVEL$Stat lookupStat(MRCLOWLEVELServiceClient mrc, Path p) {
        return lookup(mrc, p, p.names.length);
    }

    /** Sets the attributes of a JNI$SetXattrRequest (flags passed on). */
    static int setXattr(long handle, int retryMode, byte[] credentials, byte[] path, byte[] keyValues) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            MRCLOWLEVEL$SetXattrsRequest$Builder request = MRCLOWLEVEL$SetXattrsRequest.newBuilder()
                    .setVolumeUuid(p.volume).setFileOrDirectoryId(idOf(mrc, p));
            for (JNI$XattrKeyValue keyValue : JNI$SetXattrRequest.parseFrom(keyValues).getKeyValueList()) {
                request.addKeyValue(MRCLOWLEVEL$XattrKeyValue.newBuilder().setName(keyValue.getName())
                        .setValue(keyValue.getValue()).setFlags(keyValue.getFlags()));
            }
            mrc.setXattrs(request.build());
            return 0;
        });
    }

    static int setAcl(long handle, int retryMode, byte[] credentials, byte[] path, byte[] acl) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            mrc.setAcl(MRCLOWLEVEL$SetAclRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p)).setAcl(GlobalTypes$AccessControlList.parseFrom(acl)).build());
            return 0;
        });
    }

    static int getAcl(long handle, int retryMode, byte[] credentials, byte[] path, ByteBuffer out) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            return put(out, mrc.getAcl(MRCLOWLEVEL$GetAclRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p)).build()).getStat().getAcl());
        });
    }

    // ---- file contents: not available in this stand-in ----

    static int conditionalRename(long handle, int retryMode, byte[] credentials, String volume, long fileId,
            byte[] parentObjectId, long parentId, byte[] oldName, boolean newOid, long name, long ignoreType,
            boolean zero, boolean one) {
        return -EOPNOTSUPP;
    }

    static int conditionalUnlink(long handle, int retryMode, byte[] credentials, String volume, long fileId,
            byte[] parentObjectId, long offset, long val, boolean zero) {
        return -EOPNOTSUPP;
    }

    static int deleteFileData(long handle, int retryMode, String volume, byte[] oid) {
        return -EOPNOTSUPP;
    }

    static int open(long handle, int retryMode, byte[] credentials, byte[] path, int flags, ByteBuffer out,
            boolean strict, boolean lock, byte[] writeSizeMap, boolean lazyRead) {
        return -EOPNOTSUPP;
    }

    static int openById(long handle, int retryMode, byte[] credentials, String volume, long fileId, int flags,
            long sizeHint, boolean exclusive, boolean strict, boolean autorepair, ByteBuffer out, byte[] sizeMap,
            boolean lazyRead, int mode) {
        return -EOPNOTSUPP;
    }

    static long create(long handle, int retryMode, byte[] credentials, byte[] path, int owner, int flags, long size,
            byte[] access) {
        return -EOPNOTSUPP;
    }

    static int read(long handle, int retryMode, long fileHandle, long offset, int length, ByteBuffer out) {
        return -EOPNOTSUPP;
    }

    static int nativeWrite(long handle, int retryMode, long fileHandle, long offset, ByteBuffer in, long position,
            long length) {
        return -EOPNOTSUPP;
    }

    static int nativeCatchUp(long handle, int retryMode, long fileHandle, long offset, int[] order) {
        return -EOPNOTSUPP;
    }

    static int rebuildObject(long handle, int retryMode, long fileHandle, long size, long offset, int[] devices) {
        return -EOPNOTSUPP;
    }

    static int rebuildStripes(long handle, int retryMode, long fileHandle, long size, int[] devices) {
        return -EOPNOTSUPP;
    }

    static int checkConsistencyAndRepair(long handle, int retryMode, long fileHandle, long offset, ByteBuffer out) {
        return -EOPNOTSUPP;
    }

    static int getRebuildState(long handle, int retryMode, long fileHandle, long offset, ByteBuffer out) {
        return -EOPNOTSUPP;
    }

    static void getRebuildStateAsync(long handle, byte[] cookie, long other, JniCallback callback) {
        unsupported(callback);
    }

    static long validateFileSize(long handle, int retryMode, long fileHandle) {
        return -EOPNOTSUPP;
    }

    static void validateFileSizeAsync(long handle, byte[] cookie, JniCallback callback) {
        unsupported(callback);
    }

    static int close(long handle, int retryMode, byte[] credentials, long fileHandle) {
        return -EOPNOTSUPP;
    }

    private static void unsupported(JniCallback callback) {
        callback.callOnError(ByteBuffer.wrap(RPC$RPCHeader$ErrorResponse.newBuilder()
                .setErrorType(RPC$ErrorType.ERRNO).setPosixErrno(RPC$POSIXErrno.POSIX_ERROR_EOPNOTSUPP)
                .setErrorMessage("file contents are not available in the client stand-in").build().toByteArray()));
    }
}
