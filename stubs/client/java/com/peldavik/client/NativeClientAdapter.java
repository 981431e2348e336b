/*
 * Stand-in for the native client library behind JniAdapterBridge (the original is outside code).
 * stubs/client/clientjni.c forwards every native of JniAdapterBridge to the static method of the
 * same name and signature here. An adapter is an RPC client of the project (RpcClientBuilder on the
 * registries it is given); paths are "/<volume uuid>/a/b" and are resolved entry by entry from
 * the volume's root directory (id 1) with the metadata service's low-level RPCs (target
 * "volume:<uuid>"); volume names and tenants come from the registry. Results follow the native
 * convention: a value >= 0, or -errno. Connections are plain (the SSL options of the command
 * line are not applied). File contents: create/open ask the metadata service (createOrOpen) for the
 * file's capability and layout (an O_TRUNC open of a file with data truncates it to 0 on the data
 * service); read and write go to the data service (STORAGESERVICE execute on the devices of the
 * file's replica set, first replica first) in whole blocks of the default file structure, in the file's
 * on-disk format (the descriptor's, else V3;
 * a write's partial first and last block are read and merged, the rest padded with zeros; the bytes
 * read come as the response's data part, RpcControl.getResponseData); the size is the metadata
 * service's, sent on close after a write or truncate (update_file_size, under the open's truncate epoch, with the
 * device class and allocated size of the newest write or truncate answer of a data service). A write past the last segment of the layout asks
 * the metadata service for the segment that holds it (get_or_create_segment). A replicated segment (one
 * stripe) is read and written on its stripe's replicas; an erasure-coded one (a stripe a device, the data
 * stripe count from the file's system.physical_layout) is striped object by object over its data stripes,
 * with Reed-Solomon parity over GF(2^8) (the XOR of the data for one parity stripe) written to its parity
 * stripes, each change under a new EC commit id that every stripe then commits; reads come from the data
 * stripes (with the object's commit id) or are decoded from k other stripes where one lags or does not
 * answer, and an O_TRUNC open truncates every stripe under a new commit id.
 * Conditional unlink and rename are the metadata service's unlink and rename with their expected
 * times; deleteFileData deletes the file's data on every device of its layout. The repair calls
 * (catch-up, rebuild of an object or of stripes, consistency check) compare the replica states of a
 * segment's stripes (STORAGESERVICEREPLICATION getReplicaStatus): a replicated segment's replicas that lack
 * object versions or a truncate are reset (forceBackupReset with the missing object versions, which the
 * replica is to load from the others); an erasure-coded segment's devices that lag (each device of a stripe: a
 * lower commit id, an uncommitted change, fewer objects than another device of the stripe) are reset to the
 * state of a device of the stripe that holds it (the old device of a move: forceBackupReset with its EC state
 * and the objects the device lacks, which it loads from it), or, where none does, emptied and
 * rebuilt from the other stripes (decoded, coded anew and written as EC
 * repairs under the rows' commit ids, then committed), and the consistency check also codes the rows anew
 * and rebuilds parity stripes that hold other bytes. Size validation sets the metadata service's size to
 * the one the replicas (the data stripes) hold. The rebuild state of a segment is answered once no replica
 * or stripe lags (-EAGAIN before). The repair calls stop retrying a replica that does not answer after
 * rpc.interactiveRetryTimeout and fail.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.placement.ConfigurationDefaults;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.json.CharBufferSource;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES$GetVolumeTenantRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.JNI$EcRebuildState;
import com.peldavik.proto.JNI$JniEcError$Builder;
import com.peldavik.proto.JNI$JniEcError$EcErrorCode;
import com.peldavik.proto.JNI$JniEcError;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.JNI$SetXattrRequest;
import com.peldavik.proto.JNI$ValidateFileSizeResponse;
import com.peldavik.proto.JNI$XattrKeyValue;
import com.peldavik.proto.MRCHIGHLEVEL$FileSizeRecord$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$FileSizeRecord;
import com.peldavik.proto.MRCHIGHLEVEL$GetOrCreateSegmentRequest;
import com.peldavik.proto.MRCHIGHLEVEL$UpdateFileSizeRequest;
import com.peldavik.proto.MRCLOWLEVEL$AllocatedSizeRecord;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries$Builder;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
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
import com.peldavik.proto.MRCLOWLEVEL$RenameRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrsRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrsRequest;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$SymlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$CommitEcStateRequest;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$ReadRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest$Builder;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICE$TruncateEcOptions;
import com.peldavik.proto.STORAGESERVICE$TruncateRequest;
import com.peldavik.proto.STORAGESERVICE$WriteEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteEcOptions$Builder;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$Builder;
import com.peldavik.proto.STORAGESERVICE$WriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ForceBackupResetRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.proto.STORAGESERVICEServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

final class NativeClientAdapter {

    private static final long ROOT_ID = 1;
    private static final int ENOENT = 2;
    private static final int EIO = 5;
    private static final int EBADF = 9;
    private static final int EAGAIN = 11;
    private static final int ENOMEM = 12;
    private static final int EACCES = 13;
    private static final int EEXIST = 17;
    private static final int EINVAL = 22;
    private static final int ERANGE = 34;
    private static final int ENODATA = 61;
    private static final int SET_OWNER = 2;
    private static final int SET_GROUP = 4;
    private static final int SET_SIZE = 8;
    private static final ConfigurationDefaults.FileStructure FILE_STRUCTURE =
            ConfigurationDefaults.defaultConfiguration.getFileStructure();
    /** The size of a segment (the metadata service places every segment with the default size). */
    private static final long SEGMENT_SIZE = FILE_STRUCTURE.getSegmentSizeBytes();
    private static final FILEDATAMODEL$OnDiskFormat ON_DISK_FORMAT = FILEDATAMODEL$OnDiskFormat.newBuilder()
            .setBlockSizeBytes(FILE_STRUCTURE.getBlockSizeBytes()).setObjectSizeBytes(FILE_STRUCTURE.getObjectSizeBytes())
            .setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH).build();

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Adapter> adapters = new ConcurrentHashMap<>();
    private static final Map<Long, OpenFile> files = new ConcurrentHashMap<>();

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

    /**
     * A file opened by create/open: its capability and layout (both renewed when a write asks for a new
     * segment), its truncate epoch, its size (grown by writes, 0 after a truncate) and the data stripe count
     * of each erasure-coded segment (by start offset) once known.
     */
    private static final class OpenFile {
        final String volume;
        final long fileId;
        FILEDATAMODEL$FileStorageDescriptor descriptor;
        final long truncateEpoch;
        final Map<Long, Integer> dataStripes = new ConcurrentHashMap<>();
        long size;
        boolean written;
        /** The device class and allocated size of the newest write or truncate answer of a data service. */
        MRCLOWLEVEL$AllocatedSizeRecord allocated;

        OpenFile(String volume, MRCLOWLEVEL$openResponse open) {
            this.volume = volume;
            this.fileId = open.getStat().getFileId();
            this.descriptor = open.getFileStorageDescriptor();
            this.truncateEpoch = open.getTruncateEpoch();
            this.size = open.getStat().getPosixAttrs().getSize();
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
        RpcClient rpcClient = new RpcClientBuilder().setRegistryTargets(registries, hostName).build();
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
            MRCLOWLEVEL$DirectoryEntries$Builder builder = MRCLOWLEVEL$DirectoryEntries.newBuilder()
                    .setIterationCursor(response.getIterationCursor());
            for (MRCLOWLEVEL$DirectoryEntry entry : response.getEntriesList()) {
                if (!entry.getStbuf().getPosixAttrs().getSymlinkTarget().isEmpty()) {
                    // a symlink is listed with the stat of what it points to, as stat does
                    Path target = follow(mrc, new Path((new String(path, java.nio.charset.StandardCharsets.UTF_8) + "/"
                            + entry.getName().toStringUtf8()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                    try {
                        entry = entry.toBuilder().setStbuf(mrc.getAttr(MRCLOWLEVEL$GetAttrRequest.newBuilder()
                                .setVolumeUuid(p.volume).setFileOrDirectoryId(idOf(mrc, target))
                                .setStatFilter(filter(noPosix, noXattrs, noAcl)).build()).getStat()).build();
                    } catch (Exception e) {
                        // dangling: listed as the link
                    }
                }
                builder.addEntries(entry);
            }
            MRCLOWLEVEL$DirectoryEntries entries = builder.build();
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

    /**
     * Creates the symlink linkPath pointing at target (JniClient.createSymlink(creds, linkPath, target)); an
     * entry of that name that is not a directory is replaced (a directory: EISDIR), as the S3 proxy's
     * object and part commits (ObjectUploader.createObjectPath) expect.
     */
    static int symlink(long handle, int retryMode, byte[] credentials, byte[] linkPath, byte[] target) {
        return (int) call(credentials, () -> {
            Path p = new Path(linkPath);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            if (exists(mrc, p)) {
                if ((lookup(mrc, p, p.names.length).getPosixAttrs().getMode() & 0170000) == 0040000) {
                    throw new Errno(21); // EISDIR
                }
                mrc.unlink(MRCLOWLEVEL$UnlinkRequest.newBuilder().setVolumeUuid(p.volume).setParentId(parentOf(mrc, p))
                        .setName(p.lastName()).build());
            }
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
            p = follow(mrc, p);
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
            p = follow(mrc, p);
            MRCLOWLEVEL$Stat stat = lookupStat(mrc, p);
            ByteString value = null;
            for (GlobalTypes$XAttr attribute : stat.getXattrs().getXattrsList()) {
                if (attribute.getName().equals(name)) {
                    value = attribute.getValue();
                }
            }
            if (value == null) {
                try {
                    value = mrc.getXattr(MRCLOWLEVEL$GetXattrRequest.newBuilder().setVolumeUuid(p.volume)
                            .setFileOrDirectoryId(stat.getFileId()).setName(name).build()).getValue();
                } catch (Exception e) {
                    if (out == null && errnoOf(new ErrorResponseException(e)) == ENODATA) {
                        return 0; // the size probe of a missing attribute: JniClient.getXattr answers null
                    }
                    throw e;
                }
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
            p = follow(mrc, p);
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
            p = follow(mrc, p);
            mrc.setAcl(MRCLOWLEVEL$SetAclRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p)).setAcl(GlobalTypes$AccessControlList.parseFrom(acl)).build());
            return 0;
        });
    }

    static int getAcl(long handle, int retryMode, byte[] credentials, byte[] path, ByteBuffer out) {
        return (int) call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            p = follow(mrc, p);
            return put(out, mrc.getAcl(MRCLOWLEVEL$GetAclRequest.newBuilder().setVolumeUuid(p.volume)
                    .setFileOrDirectoryId(idOf(mrc, p)).build()).getStat().getAcl());
        });
    }

    // ---- conditional calls ----

    /**
     * Renames parentId/name to newParentId/newName if the target is still the expected one (its atime and
     * ctime; 0: not checked); replace false fails if the target exists, tombstone leaves a metadata
     * tombstone for a replaced target, keepTimes leaves the target directory's timestamps.
     */
    static int conditionalRename(long handle, int retryMode, byte[] credentials, String volume, long parentId,
            byte[] name, long newParentId, byte[] newName, boolean replace, long expectedAtime, long expectedCtime,
            boolean tombstone, boolean keepTimes) {
        return (int) call(credentials, () -> {
            MRCLOWLEVEL$RenameRequest$Builder request = MRCLOWLEVEL$RenameRequest.newBuilder().setVolumeUuid(volume)
                    .setParentId(parentId).setName(ByteString.copyFrom(name)).setNewParentId(newParentId)
                    .setNewName(ByteString.copyFrom(newName)).setFailIfTargetExists(!replace)
                    .setCreateMetadataTombstoneForTarget(tombstone)
                    .setNoUpdateTargetParentDirectoryTimestamps(keepTimes);
            if (expectedAtime != 0) {
                request.setExpectedTargetAtime(expectedAtime);
            }
            if (expectedCtime != 0) {
                request.setExpectedTargetCtime(expectedCtime);
            }
            metadata(handle, retryMode, volume).rename(request.build());
            return 0;
        });
    }

    /** Unlinks parentId/name if the file still has the expected atime and ctime (0: not checked). */
    static int conditionalUnlink(long handle, int retryMode, byte[] credentials, String volume, long parentId,
            byte[] name, long expectedAtime, long expectedCtime, boolean tombstone) {
        return (int) call(credentials, () -> {
            MRCLOWLEVEL$UnlinkRequest$Builder request = MRCLOWLEVEL$UnlinkRequest.newBuilder().setVolumeUuid(volume)
                    .setParentId(parentId).setName(ByteString.copyFrom(name)).setCreateMetadataTombstone(tombstone);
            if (expectedAtime != 0) {
                request.setExpectedAtime(expectedAtime);
            }
            if (expectedCtime != 0) {
                request.setExpectedCtime(expectedCtime);
            }
            metadata(handle, retryMode, volume).unlink(request.build());
            return 0;
        });
    }

    /** Deletes the data of a file (a FILEDATAMODEL$FileStorageDescriptor) on every device of its layout. */
    static int deleteFileData(long handle, int retryMode, String volume, byte[] descriptor) {
        return (int) call(null, () -> {
            FILEDATAMODEL$FileStorageDescriptor fsd = FILEDATAMODEL$FileStorageDescriptor.parseFrom(descriptor);
            for (FILEDATAMODEL$Segment segment : fsd.getFileLayout().getSegmentList()) {
                for (FILEDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                    for (long device : stripe.getDeviceIdList()) {
                        storage(handle, retryMode, device).deleteFile(STORAGESERVICE$StorageServiceRequest.newBuilder()
                                .setStorageFileId(storageFileId(fsd, segment)).setDeviceId(device)
                                .setAccessCapability(fsd.getAccessCapability()).setOnDiskFormat(onDiskFormat(fsd, segment))
                                .setReplicaSet(stripe).build());
                    }
                }
            }
            return 0;
        });
    }

    /**
     * The file's own on-disk format as the metadata service gives it (the default, V3, for a descriptor without
     * one); the stripes of an erasure-coded segment keep EC commit ids.
     */
    private static FILEDATAMODEL$OnDiskFormat onDiskFormat(FILEDATAMODEL$FileStorageDescriptor fsd,
            FILEDATAMODEL$Segment segment) {
        FILEDATAMODEL$OnDiskFormat format = fsd.hasOnDiskFormat() ? fsd.getOnDiskFormat() : ON_DISK_FORMAT;
        return segment.getStripeCount() > 1
                ? format.toBuilder().setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS).build() : format;
    }

    private static String storageFileId(FILEDATAMODEL$FileStorageDescriptor fsd, FILEDATAMODEL$Segment segment) {
        return fsd.getAccessCapability().getGlobalFileId() + "#" + segment.getStartOffset();
    }

    private static RpcChannel channel(long handle, int retryMode, long device) throws Errno {
        return adapter(handle).rpcClient.getChannelFactory().createChannel(
                Collections.singletonList(ConfigHelper.forDevice(device, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)),
                retry(retryMode));
    }

    private static STORAGESERVICEServiceClient storage(long handle, int retryMode, long device) throws Errno {
        return new STORAGESERVICEServiceClient(channel(handle, retryMode, device));
    }

    // ---- file contents ----

    static int open(long handle, int retryMode, byte[] credentials, byte[] path, int flags, ByteBuffer out,
            boolean strict, boolean lock, byte[] writeSizeMap, boolean lazyRead) {
        return (int) call(credentials, () -> {
            Path link = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, link.volume);
            Path p = follow(mrc, link);
            return openFile(handle, retryMode, mrc, p.volume, MRCLOWLEVEL$CreateOrOpenRequest.newBuilder()
                    .setParentId(parentOf(mrc, p)).setFileName(p.lastName()).setFlags(systemVFlags(flags)), out);
        });
    }

    /**
     * The path a symlink at p points to, else p. A relative target names a path below the link's
     * directory or, if not there, below the nearest parent that has it (the S3 proxy links keys in
     * subdirectories to files named from the bucket root).
     */
    private static Path follow(MRCLOWLEVELServiceClient mrc, Path p) {
        for (int hops = 0; hops < 8 && p.names.length > 0; hops++) {
            String target;
            try {
                target = lookup(mrc, p, p.names.length).getPosixAttrs().getSymlinkTarget().toStringUtf8();
            } catch (Exception e) {
                return p; // not there (yet): open/create decides
            }
            if (target.isEmpty()) {
                return p;
            }
            for (int up = target.startsWith("/") ? 0 : p.names.length - 1; up >= 0; up--) {
                Path candidate = new Path(("/" + p.volume + "/" + String.join("/", Arrays.copyOf(p.names, up)) + "/"
                        + target).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                if (up == 0 || exists(mrc, candidate)) {
                    p = candidate;
                    break;
                }
            }
        }
        return p;
    }

    private static boolean exists(MRCLOWLEVELServiceClient mrc, Path p) {
        try {
            lookup(mrc, p, p.names.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int openById(long handle, int retryMode, byte[] credentials, String volume, long fileId, int flags,
            long sizeHint, boolean exclusive, boolean strict, boolean autorepair, ByteBuffer out, byte[] sizeMap,
            boolean lazyRead, int mode) {
        return (int) call(credentials, () -> openFile(handle, retryMode, metadata(handle, retryMode, volume), volume,
                MRCLOWLEVEL$CreateOrOpenRequest.newBuilder().setOpenFileId(fileId).setFlags(systemVFlags(flags)), out));
    }

    /** Creates (O_CREAT) and opens the file; owner is its mode, a positive size the expected file size. */
    static long create(long handle, int retryMode, byte[] credentials, byte[] path, int owner, int flags, long size,
            byte[] access) {
        return call(credentials, () -> {
            Path p = new Path(path);
            MRCLOWLEVELServiceClient mrc = metadata(handle, retryMode, p.volume);
            MRCLOWLEVEL$CreateOrOpenRequest$Builder request = MRCLOWLEVEL$CreateOrOpenRequest.newBuilder()
                    .setParentId(parentOf(mrc, p)).setFileName(p.lastName()).setFlags(systemVFlags(flags | 0100))
                    .setMode(owner);
            if (size > 0) {
                request.setEstimatedFileSize(size);
            }
            return openFile(handle, retryMode, mrc, p.volume, request, null);
        });
    }

    /** Linux open flags (O_CREAT 0100, O_EXCL 0200, O_TRUNC 01000, O_APPEND 02000) as the metadata service's. */
    private static int systemVFlags(int flags) {
        return (flags & 3) | ((flags & 0100) != 0 ? 0x100 : 0) | ((flags & 0200) != 0 ? 0x400 : 0)
                | (flags & 01000) | ((flags & 02000) != 0 ? 0x8 : 0);
    }

    /**
     * createOrOpen; registers the open file and returns its handle (also put into out as a JNI$OpenResponse).
     * With O_TRUNC the data of every segment is truncated to 0 under the epoch the metadata service raised.
     */
    private static long openFile(long handle, int retryMode, MRCLOWLEVELServiceClient mrc, String volume,
            MRCLOWLEVEL$CreateOrOpenRequest$Builder request, ByteBuffer out) throws Exception {
        MRCLOWLEVEL$openResponse open = mrc.createOrOpen(request.setVolumeUuid(volume).build());
        OpenFile file = new OpenFile(volume, open);
        if ((request.getFlags() & 0x200) != 0 && !open.getFileWasCreated()) {
            for (FILEDATAMODEL$Segment segment : file.descriptor.getFileLayout().getSegmentList()) {
                if (segment.getStripeCount() > 1) {
                    new EcSegment(handle, retryMode, file, segment).truncate();
                    continue;
                }
                execute(handle, retryMode, file, segment, 0, STORAGESERVICE$StorageServiceRequest.newBuilder()
                        .setTruncateRequest(STORAGESERVICE$TruncateRequest.newBuilder().setNewFileSize(0)
                                .setTruncateEpoch(file.truncateEpoch)), null).get();
            }
            file.size = 0;
            file.written = true;
        }
        long fileHandle = nextHandle.getAndIncrement();
        files.put(fileHandle, file);
        if (out != null) {
            put(out, JNI$OpenResponse.newBuilder().setFileHandle(fileHandle).setFileSize(file.size).build());
        }
        return fileHandle;
    }

    private static OpenFile file(long fileHandle) throws Errno {
        OpenFile file = files.get(fileHandle);
        if (file == null) {
            throw new Errno(EBADF);
        }
        return file;
    }

    /** Reads up to length bytes at offset (0 at the end of the file) into out from its position on. */
    static int read(long handle, int retryMode, long fileHandle, long offset, int length, ByteBuffer out) {
        return (int) call(null, () -> {
            OpenFile file = file(fileHandle);
            int bytes = (int) Math.max(0, Math.min(length, file.size - offset));
            readData(handle, retryMode, file, offset, bytes, out.duplicate());
            return bytes;
        });
    }

    /** Writes in[position, position + length[ at offset; answers length. */
    static int nativeWrite(long handle, int retryMode, long fileHandle, long offset, ByteBuffer in, long position,
            long length) {
        return (int) call(null, () -> {
            OpenFile file = file(fileHandle);
            int blockSize = FILE_STRUCTURE.getBlockSizeBytes();
            long start = offset - offset % blockSize;
            long end = (offset + length + blockSize - 1) / blockSize * blockSize;
            ByteBuffer blocks = ByteBuffer.allocate((int) (end - start));
            if (start < offset || offset + length < Math.min(end, file.size)) {
                readData(handle, retryMode, file, start, (int) Math.max(0, Math.min(end, file.size) - start),
                        blocks.duplicate());
            }
            ByteBuffer source = in.duplicate();
            source.limit((int) (position + length)).position((int) position);
            blocks.position((int) (offset - start));
            blocks.put(source);
            int objectSize = FILE_STRUCTURE.getObjectSizeBytes();
            for (long at = start; at < end;) {
                FILEDATAMODEL$Segment segment = segment(handle, retryMode, file, at, true);
                if (segment.getStripeCount() > 1) {
                    long stop = Math.min(end, segment.getStartOffset() + SEGMENT_SIZE);
                    ByteBuffer data = blocks.duplicate();
                    data.limit((int) (stop - start)).position((int) (at - start));
                    new EcSegment(handle, retryMode, file, segment).write(at - segment.getStartOffset(), data);
                    at = stop;
                    continue;
                }
                int inObject = (int) ((at - segment.getStartOffset()) % objectSize);
                int bytes = (int) Math.min(end - at, objectSize - inObject);
                STORAGESERVICE$WriteRequest$Builder write = STORAGESERVICE$WriteRequest.newBuilder()
                        .setObjectNumber((at - segment.getStartOffset()) / objectSize);
                for (int block = inObject / blockSize; block < (inObject + bytes) / blockSize; block++) {
                    write.addBlockMetadata(STORAGESERVICE$BlockMetadata.newBuilder().setBlockNumber(block));
                }
                ByteBuffer data = blocks.duplicate();
                data.limit((int) (at - start) + bytes).position((int) (at - start));
                execute(handle, retryMode, file, segment, 0, STORAGESERVICE$StorageServiceRequest.newBuilder()
                        .setWriteRequest(write), data).get();
                at += bytes;
            }
            file.size = Math.max(file.size, offset + length);
            file.written = true;
            return length;
        });
    }

    /**
     * Reads [offset, offset + length[ of the file's data into target, asking for whole blocks; what the data
     * service does not have reads as zeros.
     */
    private static void readData(long handle, int retryMode, OpenFile file, long offset, int length, ByteBuffer target)
            throws Exception {
        int objectSize = FILE_STRUCTURE.getObjectSizeBytes();
        int blockSize = FILE_STRUCTURE.getBlockSizeBytes();
        while (length > 0) {
            FILEDATAMODEL$Segment segment = segment(handle, retryMode, file, offset, false);
            if (segment.getStripeCount() > 1) {
                int bytes = (int) Math.min(length, segment.getStartOffset() + SEGMENT_SIZE - offset);
                new EcSegment(handle, retryMode, file, segment).read(offset - segment.getStartOffset(), bytes, target);
                offset += bytes;
                length -= bytes;
                continue;
            }
            int inObject = (int) ((offset - segment.getStartOffset()) % objectSize);
            int bytes = Math.min(length, objectSize - inObject);
            int first = inObject - inObject % blockSize;
            int end = (inObject + bytes + blockSize - 1) / blockSize * blockSize;
            RpcControl<STORAGESERVICE$StorageServiceResponse> control = execute(handle, retryMode, file, segment, 0,
                    STORAGESERVICE$StorageServiceRequest.newBuilder().setReadRequest(STORAGESERVICE$ReadRequest
                            .newBuilder().setObjectNumber((offset - segment.getStartOffset()) / objectSize)
                            .setOffsetInObject(first).setBytesToRead(end - first)), null);
            ReusableBuffer data = control.getResponseData();
            int read = 0;
            if (data != null && data.remaining() > inObject - first) {
                ByteBuffer bytesRead = data.getBuffer().duplicate();
                bytesRead.position(bytesRead.position() + inObject - first);
                read = Math.min(bytes, bytesRead.remaining());
                target.put(bytesRead.limit(bytesRead.position() + read));
            }
            control.get();
            target.put(new byte[bytes - read]);
            offset += bytes;
            length -= bytes;
        }
    }

    /**
     * The segment of the file's layout that holds offset: the last one that starts at or before it. With grow, an
     * offset past that segment's size asks the metadata service for the segment that holds it
     * (get_or_create_segment), and the file takes the layout and capability of the answer (a first segment of
     * unlimited size is answered unchanged).
     */
    private static FILEDATAMODEL$Segment segment(long handle, int retryMode, OpenFile file, long offset, boolean grow)
            throws Errno {
        FILEDATAMODEL$Segment result = null;
        for (FILEDATAMODEL$Segment segment : file.descriptor.getFileLayout().getSegmentList()) {
            if (segment.getStartOffset() <= offset) {
                result = segment;
            }
        }
        if (result == null) {
            throw new Errno(EIO);
        }
        if (grow && offset >= result.getStartOffset() + SEGMENT_SIZE) {
            file.descriptor = adapter(handle).clients.createHighLevelClientAt("volume:" + file.volume, retry(retryMode))
                    .get_or_create_segment(MRCHIGHLEVEL$GetOrCreateSegmentRequest.newBuilder()
                            .setAccessCapability(file.descriptor.getAccessCapability()).setOffset(offset).build())
                    .getFileStorageDescriptor();
            return segment(handle, retryMode, file, offset, false);
        }
        return result;
    }

    /**
     * Sends the request (with data, if any) for the segment to the devices of one of its stripes, one after
     * the other until one answers; the answer's message waits in the returned control.
     */
    private static RpcControl<STORAGESERVICE$StorageServiceResponse> execute(long handle, int retryMode, OpenFile file,
            FILEDATAMODEL$Segment segment, int stripe, STORAGESERVICE$StorageServiceRequest$Builder request,
            ByteBuffer data) throws Exception {
        return execute(handle, retryMode, file, segment, stripe, segment.getStripe(stripe).getDeviceIdList(), request,
                data);
    }

    /** As execute, on the given devices of the stripe only. */
    private static RpcControl<STORAGESERVICE$StorageServiceResponse> execute(long handle, int retryMode, OpenFile file,
            FILEDATAMODEL$Segment segment, int stripe, List<Long> devices,
            STORAGESERVICE$StorageServiceRequest$Builder request, ByteBuffer data) throws Exception {
        FILEDATAMODEL$ReplicaSet replicas = segment.getStripe(stripe);
        request.setStorageFileId(storageFileId(file.descriptor, segment))
                .setAccessCapability(file.descriptor.getAccessCapability()).setOnDiskFormat(onDiskFormat(file.descriptor, segment))
                .setReplicaSet(replicas);
        Exception failure = null;
        for (long device : devices) {
            RpcControl<STORAGESERVICE$StorageServiceResponse> control =
                    RpcControl.create(STORAGESERVICE$StorageServiceResponse.getDefaultInstance());
            ReusableBuffer buffer = null;
            if (data != null) {
                buffer = BufferPool.allocate(data.remaining());
                buffer.put(data.duplicate());
                buffer.flip();
            }
            storage(handle, retryMode, device).execute(request.setDeviceId(device).build(), control,
                    buffer == null ? null : Collections.singletonList(buffer), null);
            try {
                control.getResponse();
                // a read's data goes with its message: only a write's or truncate's answer is read here
                if ((request.hasWriteRequest() || request.hasTruncateRequest()) && control.get().hasFileSizeUpdate()) {
                    GlobalTypes$OSDWriteResponse written = control.get().getFileSizeUpdate();
                    file.allocated = MRCLOWLEVEL$AllocatedSizeRecord.newBuilder().setDeviceClass(written.getDeviceClass())
                            .setAllocatedSizeInBytes(written.getAllocatedSizeInBytes())
                            .setPhysicalSizeInBytes(written.getAllocatedSizeInBytes() * replicas.getDeviceIdCount()).build();
                }
                return control;
            } catch (Exception e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new IllegalArgumentException("no replica");
    }

    /**
     * Forgets the open file; after a write or truncate, the metadata service gets its size under the open's
     * truncate epoch and the allocated size of the newest data service answer (update_file_size).
     */
    static int close(long handle, int retryMode, byte[] credentials, long fileHandle) {
        return (int) call(credentials, () -> {
            OpenFile file = file(fileHandle);
            files.remove(fileHandle);
            if (file.written) {
                MRCHIGHLEVEL$FileSizeRecord$Builder size = MRCHIGHLEVEL$FileSizeRecord.newBuilder()
                        .setLogicalSizeInBytes(file.size).setTruncateEpoch(file.truncateEpoch);
                if (file.allocated != null) {
                    size.addAllocatedSizeRecord(file.allocated);
                }
                adapter(handle).clients.createHighLevelClientAt("volume:" + file.volume, retry(retryMode))
                        .update_file_size(MRCHIGHLEVEL$UpdateFileSizeRequest.newBuilder()
                                .setAccessCapability(file.descriptor.getAccessCapability()).setFileSizeRecord(size).build());
            }
            return 0;
        });
    }

    // ---- erasure-coded segments ----

    /**
     * The data stripe count of an erasure-coded segment: its "stripe_count" in the file's system.physical_layout
     * (the metadata service's JSON of the layout; the file's own count where the segment has none).
     */
    private static int dataStripes(long handle, int retryMode, OpenFile file, FILEDATAMODEL$Segment segment)
            throws Exception {
        Integer known = file.dataStripes.get(segment.getStartOffset());
        if (known == null) {
            Map<?, ?> layout = (Map<?, ?>) JsonCodec.parse(new CharBufferSource(CharBuffer.wrap(metadata(handle,
                    retryMode, file.volume).getXattr(MRCLOWLEVEL$GetXattrRequest.newBuilder().setVolumeUuid(file.volume)
                    .setFileOrDirectoryId(file.fileId).setName("system.physical_layout").build()).getValue().toStringUtf8())));
            Object count = layout.get("stripe_count");
            for (Object entry : (List<?>) layout.get("segments")) {
                Map<?, ?> s = (Map<?, ?>) entry;
                if (((Number) s.get("start")).longValue() == segment.getStartOffset() && s.get("stripe_count") != null) {
                    count = s.get("stripe_count");
                }
            }
            known = ((Number) count).intValue();
            file.dataStripes.put(segment.getStartOffset(), known);
        }
        return known;
    }

    /**
     * An erasure-coded segment of an open file (one device a stripe): logical object n of the segment is object
     * n / k of data stripe n % k (k data stripes); object r of each parity stripe is coded from the data stripes'
     * objects r (a row, shorter objects padded with zeros). Each change of the segment (write, truncate) goes to
     * every stripe that is up to date under the next commit id and is then committed on each (commitEcState); a
     * stripe that does not answer or holds a lower commit id (or an uncommitted change) lags and is left to the
     * repair, which rebuilds it from k others.
     */
    private static final class EcSegment {
        final long handle;
        final int retryMode;
        final OpenFile file;
        final FILEDATAMODEL$Segment segment;
        final int data;
        final ErasureCode code;
        /** The state of each stripe: its first device's that answers; null where none does. */
        final STORAGESERVICEREPLICATION$ReplicaState[] states;
        /** The state of each device of each stripe (a stripe holds two while a device is moved); null where it does not answer. */
        final List<Map<Long, STORAGESERVICEREPLICATION$ReplicaState>> deviceStates = new ArrayList<>();
        /** The highest commit id a stripe committed. */
        final long commitId;
        final int objectSize = FILE_STRUCTURE.getObjectSizeBytes();

        EcSegment(long handle, int retryMode, OpenFile file, FILEDATAMODEL$Segment segment) throws Exception {
            this.handle = handle;
            this.retryMode = retryMode;
            this.file = file;
            this.segment = segment;
            data = dataStripes(handle, retryMode, file, segment);
            code = new ErasureCode(data, segment.getStripeCount() - data);
            states = new STORAGESERVICEREPLICATION$ReplicaState[segment.getStripeCount()];
            long highest = 0;
            for (int stripe = 0; stripe < states.length; stripe++) {
                Map<Long, STORAGESERVICEREPLICATION$ReplicaState> devices = new LinkedHashMap<>();
                for (long device : segment.getStripe(stripe).getDeviceIdList()) {
                    try {
                        devices.put(device, replicaState(handle, retryMode, file, segment, segment.getStripe(stripe),
                                device));
                        highest = Math.max(highest, devices.get(device).getReplicatedEcState().getCommitId());
                        if (states[stripe] == null) {
                            states[stripe] = devices.get(device);
                        }
                    } catch (Exception e) {
                        devices.put(device, null); // the device does not answer: it lags
                    }
                }
                deviceStates.add(devices);
            }
            commitId = highest;
        }

        boolean current(int stripe) {
            return current(states[stripe]);
        }

        boolean current(STORAGESERVICEREPLICATION$ReplicaState state) {
            return state != null && state.getReplicatedEcState().getCommitId() == commitId
                    && !state.getReplicatedEcState().getDirty();
        }

        /** The commit id of the next change: above every commit id a stripe holds. */
        long nextCommitId() {
            long highest = commitId;
            for (STORAGESERVICEREPLICATION$ReplicaState state : states) {
                for (STORAGESERVICEREPLICATION$ObjectVersion object : state == null
                        ? Collections.<STORAGESERVICEREPLICATION$ObjectVersion>emptyList() : state.getObjectVersionsList()) {
                    highest = Math.max(highest, object.getObjectCommitId());
                }
            }
            return highest + 1;
        }

        /** The commit id of the stripe's object; -1 if it holds none. */
        long objectCommitId(int stripe, long object) {
            for (STORAGESERVICEREPLICATION$ObjectVersion version : states[stripe].getObjectVersionsList()) {
                if (version.getObjectNumber() == object) {
                    return version.getObjectCommitId();
                }
            }
            return -1;
        }

        /** The logical bytes of the file's size that the row holds, in whole blocks. */
        int rowLength(long row) {
            long rowSize = (long) objectSize * data;
            long held = Math.min(Math.max(0, file.size - segment.getStartOffset()) - row * rowSize, rowSize);
            return (int) Math.max(0, blocks(held));
        }

        /** The bytes object row of a stripe holds in a row of rowLength logical bytes (whole blocks). */
        int objectLength(int stripe, int rowLength) {
            return stripe < data ? Math.max(0, Math.min(objectSize, rowLength - stripe * objectSize))
                    : Math.min(objectSize, rowLength);
        }

        /** Object row of the stripe (objectSize bytes, zeros past what it holds), read under its commit id. */
        byte[] readObject(int stripe, long row) throws Exception {
            byte[] object = new byte[objectSize];
            long objectCommitId = objectCommitId(stripe, row);
            if (objectCommitId < 0) {
                return object;
            }
            RpcControl<STORAGESERVICE$StorageServiceResponse> control = execute(handle, retryMode, file, segment, stripe,
                    STORAGESERVICE$StorageServiceRequest.newBuilder().setReadRequest(STORAGESERVICE$ReadRequest
                            .newBuilder().setObjectNumber(row).setOffsetInObject(0).setBytesToRead(objectSize)
                            .setReadEcOptions(STORAGESERVICE$ReadEcOptions.newBuilder()
                                    .setExpectedObjectCommitId(objectCommitId))), null);
            ReusableBuffer bytes = control.getResponseData();
            if (bytes != null) {
                ByteBuffer read = bytes.getBuffer().duplicate();
                read.get(object, 0, Math.min(objectSize, read.remaining()));
            }
            control.get();
            return object;
        }

        /**
         * The data objects of a row from k stripes that are up to date (other than skip); EIO if fewer than k
         * answer.
         */
        byte[][] decode(long row, int skip) throws Exception {
            int[] sources = new int[data];
            byte[][] objects = new byte[data][];
            int found = 0;
            for (int stripe = 0; stripe < states.length && found < data; stripe++) {
                if (stripe != skip && current(stripe)) {
                    try {
                        objects[found] = readObject(stripe, row);
                        sources[found++] = stripe;
                    } catch (Exception e) {
                        // another stripe stands in
                    }
                }
            }
            if (found < data) {
                throw new Errno(EIO);
            }
            return code.decode(sources, objects, objectSize);
        }

        /**
         * Reads [offset, offset + length[ of the segment into target: each object from its data stripe, or decoded
         * from k other stripes where that stripe lags or does not answer.
         */
        void read(long offset, int length, ByteBuffer target) throws Exception {
            while (length > 0) {
                long object = offset / objectSize;
                int inObject = (int) (offset % objectSize);
                int bytes = Math.min(length, objectSize - inObject);
                int stripe = (int) (object % data);
                byte[] read = null;
                if (current(stripe)) {
                    try {
                        read = readObject(stripe, object / data);
                    } catch (Exception e) {
                        // decoded below
                    }
                }
                if (read == null) {
                    read = decode(object / data, stripe)[stripe];
                }
                target.put(read, inObject, bytes);
                offset += bytes;
                length -= bytes;
            }
        }

        /**
         * Writes the block-aligned bytes at offset of the segment: each row they touch is completed with the bytes
         * the segment holds, coded and written to every stripe that is up to date under the next commit id, which
         * each of them then commits; EIO if fewer than k stripes take it.
         */
        void write(long offset, ByteBuffer bytes) throws Exception {
            long rowSize = (long) objectSize * data;
            long end = offset + bytes.remaining();
            long next = nextCommitId();
            boolean[] failed = new boolean[states.length];
            for (long row = offset / rowSize; row * rowSize < end; row++) {
                long rowStart = row * rowSize;
                int held = rowLength(row);
                ByteBuffer rowBytes = ByteBuffer.allocate((int) rowSize);
                long from = Math.max(offset, rowStart);
                long to = Math.min(end, rowStart + rowSize);
                if (held > 0 && (from > rowStart || to - rowStart < held)) {
                    read(rowStart, held, rowBytes.duplicate());
                }
                ByteBuffer part = bytes.duplicate();
                part.position((int) (bytes.position() + from - offset)).limit((int) (bytes.position() + to - offset));
                rowBytes.position((int) (from - rowStart));
                rowBytes.put(part);
                byte[][] objects = new byte[data][objectSize];
                for (int stripe = 0; stripe < data; stripe++) {
                    System.arraycopy(rowBytes.array(), stripe * objectSize, objects[stripe], 0, objectSize);
                }
                int rowLength = (int) blocks(Math.max(held, to - rowStart));
                objects = code.encode(objects, objectSize);
                for (int stripe = 0; stripe < states.length; stripe++) {
                    if (current(stripe) && !failed[stripe] && objectLength(stripe, rowLength) > 0) {
                        try {
                            writeObject(stripe, segment.getStripe(stripe).getDeviceIdList(), row, objects[stripe],
                                    objectLength(stripe, rowLength),
                                    STORAGESERVICE$WriteEcOptions.newBuilder().setObjectCommitId(next));
                        } catch (Exception e) {
                            failed[stripe] = true;
                        }
                    }
                }
            }
            commit(next, failed);
        }

        void writeObject(int stripe, List<Long> devices, long row, byte[] object, int length,
                STORAGESERVICE$WriteEcOptions$Builder options) throws Exception {
            int blockSize = FILE_STRUCTURE.getBlockSizeBytes();
            STORAGESERVICE$WriteRequest$Builder write = STORAGESERVICE$WriteRequest.newBuilder().setObjectNumber(row)
                    .setWriteEcOptions(options);
            for (int block = 0; block < length / blockSize; block++) {
                write.addBlockMetadata(STORAGESERVICE$BlockMetadata.newBuilder().setBlockNumber(block));
            }
            execute(handle, retryMode, file, segment, stripe, devices, STORAGESERVICE$StorageServiceRequest.newBuilder()
                    .setWriteRequest(write), ByteBuffer.wrap(object, 0, length)).get();
        }

        /** Commits the commit id on every stripe that is up to date and did not fail; EIO if fewer than k do. */
        void commit(long next, boolean[] failed) throws Exception {
            int committed = 0;
            for (int stripe = 0; stripe < states.length; stripe++) {
                if (current(stripe) && !failed[stripe]) {
                    try {
                        execute(handle, retryMode, file, segment, stripe, STORAGESERVICE$StorageServiceRequest.newBuilder()
                                .setCommitEcStateRequest(STORAGESERVICE$CommitEcStateRequest.newBuilder()
                                        .setCommitId(next)), null).get();
                        committed++;
                    } catch (Exception e) {
                        failed[stripe] = true;
                    }
                }
            }
            if (committed < data) {
                throw new Errno(EIO);
            }
        }

        /** Truncates every stripe that is up to date to 0 under the file's truncate epoch and the next commit id. */
        void truncate() throws Exception {
            long next = nextCommitId();
            boolean[] failed = new boolean[states.length];
            for (int stripe = 0; stripe < states.length; stripe++) {
                if (current(stripe)) {
                    try {
                        execute(handle, retryMode, file, segment, stripe, STORAGESERVICE$StorageServiceRequest.newBuilder()
                                .setTruncateRequest(STORAGESERVICE$TruncateRequest.newBuilder().setNewFileSize(0)
                                        .setTruncateEpoch(file.truncateEpoch).setTruncateEcOptions(
                                                STORAGESERVICE$TruncateEcOptions.newBuilder().setEcCommitId(next))),
                                null).get();
                    } catch (Exception e) {
                        failed[stripe] = true;
                    }
                }
            }
            commit(next, failed);
        }

        /** The logical size of the segment's data: the end of the last byte its data stripes hold. */
        long size() {
            long size = 0;
            for (int stripe = 0; stripe < data; stripe++) {
                long held = states[stripe] == null ? 0 : states[stripe].getFileSize();
                if (held > 0) {
                    size = Math.max(size, ((held - 1) / objectSize * data + stripe) * objectSize
                            + (held - 1) % objectSize + 1);
                }
            }
            return size;
        }

        /**
         * The devices of the given stripes (none: all) that lag (each device of a stripe is compared), each
         * rebuilt if rebuild is set: emptied (an EC reset), then every row the others hold (only objectNumber's,
         * if not -1, and then not emptied) decoded from k up-to-date stripes, re-coded and written as a repair
         * under the row's commit id, and the segment's commit id committed; a lagging device that does not
         * answer fails the repair. With compare, the rows of the up-to-date stripes are also coded anew from
         * their data, and parity stripes that hold other bytes are rewritten (and named) the same way.
         */
        List<Long> repair(int[] stripes, long objectNumber, boolean rebuild, boolean compare) throws Exception {
            Map<Integer, Set<Long>> lagging = new TreeMap<>();
            for (int stripe : stripes.length > 0 ? stripes : IntStream.range(0, states.length).toArray()) {
                Map<Long, Long> held = new TreeMap<>();
                for (STORAGESERVICEREPLICATION$ReplicaState state : deviceStates.get(stripe).values()) {
                    for (STORAGESERVICEREPLICATION$ObjectVersion object : state == null
                            ? Collections.<STORAGESERVICEREPLICATION$ObjectVersion>emptyList() : state.getObjectVersionsList()) {
                        held.merge(object.getObjectNumber(), object.getObjectCommitId(), Math::max);
                    }
                }
                for (Map.Entry<Long, STORAGESERVICEREPLICATION$ReplicaState> device : deviceStates.get(stripe).entrySet()) {
                    Map<Long, Long> has = new TreeMap<>();
                    for (STORAGESERVICEREPLICATION$ObjectVersion object : device.getValue() == null
                            ? Collections.<STORAGESERVICEREPLICATION$ObjectVersion>emptyList()
                            : device.getValue().getObjectVersionsList()) {
                        has.put(object.getObjectNumber(), object.getObjectCommitId());
                    }
                    // a device lags with a lower commit id, an uncommitted change, or fewer objects than another device of its stripe
                    if (!current(device.getValue()) || held.entrySet().stream()
                            .anyMatch(object -> has.getOrDefault(object.getKey(), -1L) < object.getValue())) {
                        lagging.computeIfAbsent(stripe, s -> new TreeSet<>()).add(device.getKey());
                    }
                }
            }
            Set<Long> rows = new TreeSet<>();
            for (int stripe = 0; stripe < states.length; stripe++) {
                if (current(stripe)) {
                    for (STORAGESERVICEREPLICATION$ObjectVersion object : states[stripe].getObjectVersionsList()) {
                        if (objectNumber < 0 || object.getObjectNumber() == objectNumber) {
                            rows.add(object.getObjectNumber());
                        }
                    }
                }
            }
            if (compare) {
                for (long row : rows) {
                    byte[][] coded = code.encode(decode(row, -1), objectSize);
                    int rowLength = rowLength(row);
                    for (int stripe = data; stripe < states.length; stripe++) {
                        int length = objectLength(stripe, rowLength);
                        if (current(stripe) && !Arrays.equals(Arrays.copyOf(readObject(stripe, row), length),
                                Arrays.copyOf(coded[stripe], length))) {
                            lagging.computeIfAbsent(stripe, s -> new TreeSet<>())
                                    .addAll(segment.getStripe(stripe).getDeviceIdList());
                        }
                    }
                }
            }
            List<Long> devices = new ArrayList<>();
            for (Map.Entry<Integer, Set<Long>> stripe : lagging.entrySet()) {
                for (long device : stripe.getValue()) {
                    devices.add(device);
                    STORAGESERVICEREPLICATION$ReplicaState holder = holder(stripe.getKey(), stripe.getValue());
                    if (rebuild && holder != null) {
                        reset(stripe.getKey(), device, holder, objectNumber);
                    } else if (rebuild) {
                        rebuild(stripe.getKey(), device, rows, objectNumber < 0);
                    }
                }
            }
            return devices;
        }

        /** The state of a device of the stripe that is up to date and not lagging (the old device of a move); null if none. */
        private STORAGESERVICEREPLICATION$ReplicaState holder(int stripe, Set<Long> lagging) {
            for (Map.Entry<Long, STORAGESERVICEREPLICATION$ReplicaState> device : deviceStates.get(stripe).entrySet()) {
                if (!lagging.contains(device.getKey()) && current(device.getValue())) {
                    return device.getValue();
                }
            }
            return null;
        }

        /**
         * Resets a lagging device of a stripe that another of its devices holds up to date to that device's state
         * (forceBackupReset with the EC state and the objects it lacks, only objectNumber's if not -1): the device
         * loads them from the stripe's other devices, as a lagging replica of a replicated segment does.
         */
        private void reset(int stripe, long device, STORAGESERVICEREPLICATION$ReplicaState holder, long objectNumber)
                throws Exception {
            Map<Long, Long> has = new TreeMap<>();
            STORAGESERVICEREPLICATION$ReplicaState state = deviceStates.get(stripe).get(device);
            for (STORAGESERVICEREPLICATION$ObjectVersion object : state == null
                    ? Collections.<STORAGESERVICEREPLICATION$ObjectVersion>emptyList() : state.getObjectVersionsList()) {
                has.put(object.getObjectNumber(), object.getObjectCommitId());
            }
            STORAGESERVICEREPLICATION$BackupResetState$Builder resetState = STORAGESERVICEREPLICATION$BackupResetState
                    .newBuilder().setTruncateEpoch(holder.getTruncateEpoch()).addAllTruncateLog(holder.getTruncateLogList())
                    .setPrimaryEpoch(Math.max(holder.getPrimaryEpoch(), state == null ? 0 : state.getPrimaryEpoch()))
                    .setLocks(holder.getLocks()).setReplicatedEcState(holder.getReplicatedEcState());
            for (STORAGESERVICEREPLICATION$ObjectVersion object : holder.getObjectVersionsList()) {
                if ((objectNumber < 0 || object.getObjectNumber() == objectNumber)
                        && has.getOrDefault(object.getObjectNumber(), -1L) < object.getObjectCommitId()) {
                    resetState.addMissingObjects(object);
                }
            }
            new STORAGESERVICEREPLICATIONServiceClient(channel(handle, retryMode, device))
                    .forceBackupReset(STORAGESERVICEREPLICATION$ForceBackupResetRequest.newBuilder()
                            .setFileId(storageFileId(file.descriptor, segment)).setDeviceId(device)
                            .setOnDiskFormat(onDiskFormat(file.descriptor, segment)).setReplicaSet(segment.getStripe(stripe))
                            .setBackupResetState(resetState).build());
        }

        private void rebuild(int stripe, long device, Set<Long> rows, boolean reset) throws Exception {
            long truncateEpoch = 0;
            for (STORAGESERVICEREPLICATION$ReplicaState state : states) {
                truncateEpoch = Math.max(truncateEpoch, state == null ? 0 : state.getTruncateEpoch());
            }
            if (reset) {
                execute(handle, retryMode, file, segment, stripe, List.of(device), STORAGESERVICE$StorageServiceRequest.newBuilder()
                        .setTruncateRequest(STORAGESERVICE$TruncateRequest.newBuilder().setNewFileSize(0)
                                .setTruncateEpoch(truncateEpoch).setTruncateEcOptions(STORAGESERVICE$TruncateEcOptions
                                        .newBuilder().setEcCommitId(EcOptions.RESTORE_COMMIT_ID).setRepairOverwrite(true)
                                        .setAllObjectsRestored(true))), null).get();
            }
            for (long row : rows) {
                long rowCommitId = 0;
                for (int source = 0; source < states.length; source++) {
                    if (source != stripe && current(source)) {
                        rowCommitId = Math.max(rowCommitId, objectCommitId(source, row));
                    }
                }
                int length = objectLength(stripe, rowLength(row));
                if (length > 0) {
                    writeObject(stripe, List.of(device), row, code.encode(decode(row, stripe), objectSize)[stripe], length,
                            STORAGESERVICE$WriteEcOptions.newBuilder().setObjectCommitId(rowCommitId > 0 ? rowCommitId : commitId)
                                    .setRepairOverwrite(true));
                }
            }
            if (reset) {
                execute(handle, retryMode, file, segment, stripe, List.of(device), STORAGESERVICE$StorageServiceRequest.newBuilder()
                        .setCommitEcStateRequest(STORAGESERVICE$CommitEcStateRequest.newBuilder().setCommitId(commitId)
                                .setRepairOverwrite(true)), null).get();
            }
        }
    }

    /** length rounded up to whole blocks. */
    private static long blocks(long length) {
        int blockSize = FILE_STRUCTURE.getBlockSizeBytes();
        return (length + blockSize - 1) / blockSize * blockSize;
    }

    /**
     * The Reed-Solomon code of an erasure-coded segment over GF(2^8) (polynomial 0x11d): stripes 0..k-1 hold the
     * data as it is, parity stripe k+r the sum over i of c[r][i] * d_i, c the Cauchy matrix 1 / ((k + r) ^ i) with
     * each column scaled to make the first parity the XOR of the data. Any k stripes give back the data.
     */
    static final class ErasureCode {
        private static final int[] EXP = new int[510];
        private static final int[] LOG = new int[256];

        static {
            for (int i = 0, x = 1; i < 255; i++, x = (x << 1) ^ (x >= 128 ? 0x11d : 0)) {
                EXP[i] = x;
                EXP[i + 255] = x;
                LOG[x] = i;
            }
        }

        private final int data;
        /** The coefficients of each stripe (data, then parity) over the data stripes. */
        private final int[][] rows;

        ErasureCode(int data, int parity) {
            this.data = data;
            rows = new int[data + parity][data];
            for (int r = 0; r < data + parity; r++) {
                for (int i = 0; i < data; i++) {
                    rows[r][i] = r < data ? (r == i ? 1 : 0) : multiply(inverse(r ^ i), data ^ i);
                }
            }
        }

        static int multiply(int a, int b) {
            return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
        }

        static int inverse(int a) {
            return EXP[255 - LOG[a]];
        }

        /** The objects of every stripe of a row (data, then parity) from its k data objects. */
        byte[][] encode(byte[][] dataObjects, int length) {
            byte[][] stripes = Arrays.copyOf(dataObjects, rows.length);
            for (int r = data; r < rows.length; r++) {
                stripes[r] = combine(rows[r], dataObjects, length);
            }
            return stripes;
        }

        /** The k data objects of a row from the objects of k of its stripes (objects[c] is stripe sources[c]'s). */
        byte[][] decode(int[] sources, byte[][] objects, int length) {
            int[][] m = new int[data][];
            int[][] inverse = new int[data][data];
            for (int r = 0; r < data; r++) {
                m[r] = rows[sources[r]].clone();
                inverse[r][r] = 1;
            }
            for (int c = 0; c < data; c++) {
                int pivot = c;
                while (m[pivot][c] == 0) {
                    pivot++;
                }
                int[] t = m[pivot];
                m[pivot] = m[c];
                m[c] = t;
                t = inverse[pivot];
                inverse[pivot] = inverse[c];
                inverse[c] = t;
                int scale = inverse(m[c][c]);
                for (int j = 0; j < data; j++) {
                    m[c][j] = multiply(m[c][j], scale);
                    inverse[c][j] = multiply(inverse[c][j], scale);
                }
                for (int r = 0; r < data; r++) {
                    int factor = m[r][c];
                    if (r != c && factor != 0) {
                        for (int j = 0; j < data; j++) {
                            m[r][j] ^= multiply(factor, m[c][j]);
                            inverse[r][j] ^= multiply(factor, inverse[c][j]);
                        }
                    }
                }
            }
            byte[][] result = new byte[data][];
            for (int i = 0; i < data; i++) {
                result[i] = combine(inverse[i], objects, length);
            }
            return result;
        }

        /** The sum over c of coefficients[c] * objects[c], byte by byte. */
        private static byte[] combine(int[] coefficients, byte[][] objects, int length) {
            byte[] sum = new byte[length];
            for (int c = 0; c < coefficients.length; c++) {
                int log = LOG[coefficients[c]];
                for (int b = 0; coefficients[c] != 0 && b < length; b++) {
                    int value = objects[c][b] & 0xff;
                    sum[b] ^= value == 0 ? 0 : EXP[LOG[value] + log];
                }
            }
            return sum;
        }
    }

    // ---- repair calls ----

    /**
     * The retry mode of the repair calls: retries of a replica that does not answer end (INFINITELY, the
     * maintenance client's maintenance.client.retryBehavior, becomes INTERACTIVE: rpc.interactiveRetryTimeout),
     * so a repair whose replica's data service is down fails instead of waiting for it for ever.
     */
    private static int bounded(int retryMode) {
        return retryMode == 1 ? 3 : retryMode;
    }

    /** Catches up the replicas of the segment at offset, stripe by stripe in the given order (none: all). */
    static int nativeCatchUp(long handle, int retryMode, long fileHandle, long offset, int[] order) {
        return (int) call(null, () -> {
            repair(handle, bounded(retryMode), file(fileHandle), offset, order, -1, true);
            return 0;
        });
    }

    /** Rebuilds one object of the segment at offset on the replicas of the given stripes that lack it. */
    static int rebuildObject(long handle, int retryMode, long fileHandle, long offset, long objectNumber,
            int[] stripes) {
        return (int) call(null, () -> {
            repair(handle, bounded(retryMode), file(fileHandle), offset, stripes, objectNumber, true);
            return 0;
        });
    }

    static int rebuildStripes(long handle, int retryMode, long fileHandle, long offset, int[] stripes) {
        return (int) call(null, () -> {
            repair(handle, bounded(retryMode), file(fileHandle), offset, stripes, -1, true);
            return 0;
        });
    }

    /**
     * Repairs the segment at offset and puts what was found into out as a JNI$JniEcError: empty if its
     * replicas (stripes) agreed, else CONSISTENCY_CHECK_SEGMENT_INCONSISTENT naming the devices that were reset
     * (the stripes that lagged or whose parity did not match the data, rebuilt).
     */
    static int checkConsistencyAndRepair(long handle, int mode, long fileHandle, long offset, ByteBuffer out) {
        int retryMode = bounded(mode);
        return (int) call(null, () -> {
            OpenFile file = file(fileHandle);
            FILEDATAMODEL$Segment segment = segment(handle, retryMode, file, offset, false);
            List<Long> reset = segment.getStripeCount() > 1
                    ? new EcSegment(handle, retryMode, file, segment).repair(new int[0], -1, true, true)
                    : repair(handle, retryMode, file, offset, new int[0], -1, true);
            JNI$JniEcError$Builder found = JNI$JniEcError.newBuilder();
            if (!reset.isEmpty()) {
                found.setEcErrorCode(JNI$JniEcError$EcErrorCode.CONSISTENCY_CHECK_SEGMENT_INCONSISTENT)
                        .setMessage("replicas reset on devices " + reset);
            }
            return put(out, found.build());
        });
    }

    /**
     * For each stripe of the segment at offset: the replica state of each of its devices; each device that
     * lacks object versions (only objectNumber's, if not -1) or a later truncate is reset to them
     * (forceBackupReset with the missing object versions) if reset is set. Answers the devices that lag. The
     * stripes of an erasure-coded segment are compared and rebuilt as a whole (EcSegment.repair).
     */
    private static List<Long> repair(long handle, int retryMode, OpenFile file, long offset, int[] stripes,
            long objectNumber, boolean reset) throws Exception {
        FILEDATAMODEL$Segment segment = segment(handle, retryMode, file, offset, false);
        if (segment.getStripeCount() > 1) {
            return new EcSegment(handle, retryMode, file, segment).repair(stripes, objectNumber, reset, false);
        }
        List<Long> lagging = new ArrayList<>();
        for (int stripe : stripes.length > 0 ? stripes : IntStream.range(0, segment.getStripeCount()).toArray()) {
            FILEDATAMODEL$ReplicaSet replicas = segment.getStripe(stripe);
            Map<Long, STORAGESERVICEREPLICATION$ReplicaState> states = replicaStates(handle, retryMode, file, segment,
                    replicas);
            STORAGESERVICEREPLICATION$ReplicaState newest = null;
            Map<Long, Long> versions = new TreeMap<>();
            long primaryEpoch = 0;
            for (STORAGESERVICEREPLICATION$ReplicaState state : states.values()) {
                if (newest == null || state.getTruncateEpoch() > newest.getTruncateEpoch()) {
                    newest = state;
                }
                primaryEpoch = Math.max(primaryEpoch, state.getPrimaryEpoch());
            }
            for (STORAGESERVICEREPLICATION$ReplicaState state : states.values()) {
                if (state.getTruncateEpoch() == newest.getTruncateEpoch()) {
                    for (STORAGESERVICEREPLICATION$ObjectVersion object : state.getObjectVersionsList()) {
                        if (objectNumber < 0 || object.getObjectNumber() == objectNumber) {
                            versions.merge(object.getObjectNumber(), object.getObjectVersion(), Math::max);
                        }
                    }
                }
            }
            for (Map.Entry<Long, STORAGESERVICEREPLICATION$ReplicaState> replica : states.entrySet()) {
                STORAGESERVICEREPLICATION$ReplicaState state = replica.getValue();
                Map<Long, Long> held = new TreeMap<>();
                for (STORAGESERVICEREPLICATION$ObjectVersion object : state.getObjectVersionsList()) {
                    held.put(object.getObjectNumber(), object.getObjectVersion());
                }
                STORAGESERVICEREPLICATION$BackupResetState$Builder resetState = STORAGESERVICEREPLICATION$BackupResetState
                        .newBuilder().setTruncateEpoch(newest.getTruncateEpoch())
                        .addAllTruncateLog(newest.getTruncateLogList()).setPrimaryEpoch(primaryEpoch)
                        .setLocks(newest.getLocks());
                for (Map.Entry<Long, Long> object : versions.entrySet()) {
                    if (held.getOrDefault(object.getKey(), 0L) < object.getValue()) {
                        resetState.addMissingObjects(STORAGESERVICEREPLICATION$ObjectVersion.newBuilder()
                                .setObjectNumber(object.getKey()).setObjectVersion(object.getValue()));
                    }
                }
                if (resetState.getMissingObjectsCount() > 0 || state.getTruncateEpoch() < newest.getTruncateEpoch()) {
                    lagging.add(replica.getKey());
                    if (reset) {
                        new STORAGESERVICEREPLICATIONServiceClient(channel(handle, retryMode, replica.getKey()))
                                .forceBackupReset(STORAGESERVICEREPLICATION$ForceBackupResetRequest.newBuilder()
                                        .setFileId(storageFileId(file.descriptor, segment)).setDeviceId(replica.getKey())
                                        .setOnDiskFormat(onDiskFormat(file.descriptor, segment)).setReplicaSet(replicas)
                                        .setBackupResetState(resetState).build());
                    }
                }
            }
        }
        return lagging;
    }

    /** The replica state of the segment's data on each device of a stripe. */
    private static Map<Long, STORAGESERVICEREPLICATION$ReplicaState> replicaStates(long handle, int retryMode,
            OpenFile file, FILEDATAMODEL$Segment segment, FILEDATAMODEL$ReplicaSet replicas) throws Errno {
        Map<Long, STORAGESERVICEREPLICATION$ReplicaState> states = new LinkedHashMap<>();
        for (long device : replicas.getDeviceIdList()) {
            states.put(device, replicaState(handle, retryMode, file, segment, replicas, device));
        }
        return states;
    }

    private static STORAGESERVICEREPLICATION$ReplicaState replicaState(long handle, int retryMode, OpenFile file,
            FILEDATAMODEL$Segment segment, FILEDATAMODEL$ReplicaSet replicas, long device) throws Errno {
        return new STORAGESERVICEREPLICATIONServiceClient(channel(handle, retryMode, device))
                .getReplicaStatus(STORAGESERVICEREPLICATION$ReplicaStatusRequest.newBuilder()
                        .setFileId(storageFileId(file.descriptor, segment)).setDeviceId(device)
                        .setOnDiskFormat(onDiskFormat(file.descriptor, segment)).setReplicaSet(replicas).build())
                .getReplicaState();
    }

    /**
     * The size the replicas hold (the largest, after the start of the last segment); the metadata service's
     * size is set to it if it differs.
     */
    private static long validateSize(long handle, int retryMode, OpenFile file) throws Exception {
        List<FILEDATAMODEL$Segment> segments = file.descriptor.getFileLayout().getSegmentList();
        long size = 0;
        if (!segments.isEmpty() && segments.get(segments.size() - 1).getStripeCount() > 1) {
            FILEDATAMODEL$Segment last = segments.get(segments.size() - 1);
            size = last.getStartOffset() + new EcSegment(handle, retryMode, file, last).size();
        } else if (!segments.isEmpty()) {
            FILEDATAMODEL$Segment last = segments.get(segments.size() - 1);
            for (STORAGESERVICEREPLICATION$ReplicaState state : replicaStates(handle, retryMode, file, last,
                    last.getStripe(0)).values()) {
                size = Math.max(size, last.getStartOffset() + state.getFileSize());
            }
        }
        if (size != file.size) {
            metadata(handle, retryMode, file.volume).setAttr(MRCLOWLEVEL$SetAttrRequest.newBuilder()
                    .setVolumeUuid(file.volume).setFileOrDirectoryId(file.fileId).setStbuf(MRCLOWLEVEL$Stat
                    .newBuilder().setPosixAttrs(MRCLOWLEVEL$PosixAttributes.newBuilder().setSize(size)))
                    .setToSet(SET_SIZE).build());
            file.size = size;
        }
        return size;
    }

    /**
     * The rebuild state of the segment at offset, put into out as a JNI$EcRebuildState: answered when every
     * replica of its stripes holds what the others hold; -EAGAIN while some lag (a catch-up or rebuild of
     * the segment brings them up to date).
     */
    static int getRebuildState(long handle, int retryMode, long fileHandle, long offset, ByteBuffer out) {
        return (int) call(null, () -> rebuildState(handle, bounded(retryMode), file(fileHandle), offset, out));
    }

    /** getRebuildState of the file of an MRCLOWLEVEL$openResponse; answers a JNI$EcRebuildState. */
    static void getRebuildStateAsync(long handle, byte[] cookie, long offset, JniCallback callback) {
        ByteBuffer state = ByteBuffer.allocate(64);
        long result = call(null, () -> {
            MRCLOWLEVEL$openResponse open = MRCLOWLEVEL$openResponse.parseFrom(cookie);
            String volume = new GlobalFileIdBytes(open.getFileStorageDescriptor().getAccessCapability()
                    .getGlobalFileIdBytes()).getVolumeUuidBytes().toStringUtf8();
            return rebuildState(handle, 4, new OpenFile(volume, open), offset, state);
        });
        if (result < 0) {
            callback.callOnError(ByteBuffer.wrap(RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorType(RPC$ErrorType.ERRNO).setPosixErrno(RPC$POSIXErrno.forNumber((int) -result))
                    .setErrorMessage("the segment at " + offset + " has replicas to rebuild").build().toByteArray()));
        } else {
            callback.callOnSuccess(state);
        }
    }

    private static long rebuildState(long handle, int retryMode, OpenFile file, long offset, ByteBuffer out)
            throws Exception {
        if (!repair(handle, retryMode, file, offset, new int[0], -1, false).isEmpty()) {
            throw new Errno(EAGAIN);
        }
        return put(out, JNI$EcRebuildState.getDefaultInstance());
    }

    static long validateFileSize(long handle, int retryMode, long fileHandle) {
        return call(null, () -> validateSize(handle, retryMode, file(fileHandle)));
    }

    /** validateFileSize of the file of an MRCLOWLEVEL$openResponse; answers a JNI$ValidateFileSizeResponse. */
    static void validateFileSizeAsync(long handle, byte[] cookie, JniCallback callback) {
        long size = call(null, () -> {
            MRCLOWLEVEL$openResponse open = MRCLOWLEVEL$openResponse.parseFrom(cookie);
            String volume = new GlobalFileIdBytes(open.getFileStorageDescriptor().getAccessCapability()
                    .getGlobalFileIdBytes()).getVolumeUuidBytes().toStringUtf8();
            return validateSize(handle, 4, new OpenFile(volume, open));
        });
        if (size < 0) {
            callback.callOnError(ByteBuffer.wrap(RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorType(RPC$ErrorType.ERRNO).setPosixErrno(RPC$POSIXErrno.forNumber((int) -size))
                    .setErrorMessage("could not validate the file size").build().toByteArray()));
        } else {
            callback.callOnSuccess(ByteBuffer.wrap(JNI$ValidateFileSizeResponse.newBuilder().setFileSize(size).build()
                    .toByteArray()));
        }
    }
}
