package com.peldavik.checkpoint;

import com.google.common.collect.ImmutableList;
import com.peldavik.db.database.Database;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.db.database.DatabaseStructure;
import com.peldavik.db.index.DatabaseConfig;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader$Version;
import com.peldavik.proto.DBDATAMODEL$Checksum;
import com.peldavik.proto.DBDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.db.index.block.IndexDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The checkpoints of the databases of one device, on disk under a root directory:
 * {@code <root>/<database>/<epoch>.<sequence>/} holds the checkpoint at that LSN: the header
 * ({@code .header}, written last, so that only complete checkpoints have one), the replica set
 * ({@code .replica-set}), the checksum of the data files ({@code .checksum}) and one directory per
 * index, named by the index id, with the index's block files (see {@link IndexDatabase}).
 */
public class CheckpointFiles {
    static final String HEADER_FILE = ".header";
    static final String REPLICA_SET_FILE = ".replica-set";
    static final String CHECKSUM_FILE = ".checksum";
    private static final Pattern CHECKPOINT_DIR = Pattern.compile("(\\d+)\\.(\\d+)");
    private static final Pattern NUMBERED_FILE = Pattern.compile("\\D*(\\d+)\\.idx");

    private final File root;
    /** LSN of the latest complete checkpoint per database. */
    private final Map<String, LogSequenceNumber> materialized = new ConcurrentHashMap<>();
    /** Per database, the LSN preceding its latest checkpoint. */
    private final Map<String, LogSequenceNumber> lsns = new ConcurrentHashMap<>();

    public CheckpointFiles(File root) {
        this.root = root;
    }

    public DBDATAMODEL$CheckpointHeader$Version getCurrentVersion() {
        return DBDATAMODEL$CheckpointHeader$Version.V1;
    }

    private File databaseDir(String databaseName) {
        return new File(root, databaseName);
    }

    private static String dirName(LogSequenceNumber lsn) {
        return lsn.getEpochNo() + "." + lsn.getSequenceNo();
    }

    /** Creates the empty directory of a new checkpoint and returns its path. */
    public String createCheckpointFile(String databaseName, LogSequenceNumber lsn,
            DBDATAMODEL$CheckpointHeader$Version version) throws ErrorResponseException {
        File dir = new File(databaseDir(databaseName), dirName(lsn));
        deleteFile(dir.getPath());
        if (!dir.mkdirs()) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "could not create checkpoint directory %s", dir);
        }
        return dir.getPath();
    }

    /** Writes the indexes, the replica set and the checksum of the state. */
    public void writeData(String path, DatabaseStructure structure, DatabaseState state)
            throws ErrorResponseException {
        try {
            for (Map.Entry<Integer, NavigableMap<byte[], byte[]>> index : state.getIndexes().entrySet()) {
                IndexDatabase.write(new File(path, Integer.toString(index.getKey())),
                        index.getValue().entrySet().iterator(), DatabaseConfig.DEFAULT);
            }
            if (state.getReplicaSet() != null) {
                writeAtomically(new File(path, REPLICA_SET_FILE), state.getReplicaSet().toByteArray());
            }
            CRC32 crc = new CRC32();
            long size = 0;
            for (File file : listDataFiles(new File(path))) {
                byte[] data = Files.readAllBytes(file.toPath());
                crc.update(data);
                size += data.length;
            }
            writeAtomically(new File(path, CHECKSUM_FILE), DBDATAMODEL$Checksum.newBuilder()
                    .setCrc32((int) crc.getValue()).setSize(size).build().toByteArray());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    /** Writes the header, which completes the checkpoint. */
    public void writeHeader(String path, DBDATAMODEL$CheckpointHeader header) throws ErrorResponseException {
        try {
            writeAtomically(new File(path, HEADER_FILE), header.toByteArray());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    private static void writeAtomically(File file, byte[] data) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Deletes a file or a directory tree; a missing file is no error. */
    public void deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        if (file.exists() && !file.delete()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not delete checkpoint file %s", file);
        }
    }

    /** Removes the checkpoints of the database that are older than the one at lsn. */
    public void markCheckpointed(String databaseName, LogSequenceNumber lsn, Database database) {
        for (Checkpoint checkpoint : listCheckpoints(databaseName)) {
            if (checkpoint.getLsn().compareTo(lsn) < 0) {
                deleteFile(new File(databaseDir(databaseName), dirName(checkpoint.getLsn())).getPath());
            }
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Checkpoint %s of database %s completed", lsn, database.getName());
    }

    /** LSN of the latest complete checkpoint of the database, or null if it has none. */
    public LogSequenceNumber getLatestLsn(String databaseName) {
        LogSequenceNumber lsn = materialized.get(databaseName);
        if (lsn == null) {
            Checkpoint latest = getLatestCheckpoint(databaseName);
            lsn = latest == Checkpoint.EMPTY ? null : latest.getLsn();
        }
        return lsn;
    }

    /** Records the LSN preceding the database's latest checkpoint. */
    public void setLsn(String databaseName, LogSequenceNumber lsn) {
        lsns.put(databaseName, lsn);
    }

    public boolean hasMaterialized(String databaseName, LogSequenceNumber lsn) {
        LogSequenceNumber latest = getLatestLsn(databaseName);
        return latest != null && latest.compareTo(lsn) >= 0;
    }

    public void setMaterialized(String databaseName, LogSequenceNumber lsn) {
        materialized.put(databaseName, lsn);
    }

    /** Size in bytes of the database's checkpoint files. */
    public long getSize(String databaseName) {
        long size = 0;
        for (Checkpoint checkpoint : listCheckpoints(databaseName)) {
            for (File file : listDataFiles(new File(databaseDir(databaseName), dirName(checkpoint.getLsn())))) {
                size += file.length();
            }
        }
        return size;
    }

    /** The complete checkpoints of the database, oldest first. */
    public List<Checkpoint> listCheckpoints(String databaseName) {
        List<Checkpoint> result = new ArrayList<>();
        File[] dirs = databaseDir(databaseName).listFiles();
        if (dirs == null) {
            return result;
        }
        for (File dir : dirs) {
            Matcher m = CHECKPOINT_DIR.matcher(dir.getName());
            File header = new File(dir, HEADER_FILE);
            if (!m.matches() || !header.exists()) {
                continue;
            }
            LogSequenceNumber lsn = new LogSequenceNumber(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)));
            try {
                result.add(new Checkpoint(lsn, ImmutableList.copyOf(listDataFiles(dir)), readHeader(dir),
                        header.lastModified()));
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Skipping unreadable checkpoint %s: %s", dir, e);
            }
        }
        result.sort(null);
        return result;
    }

    /** The latest complete checkpoint of the database, or {@link Checkpoint#EMPTY}. */
    public Checkpoint getLatestCheckpoint(String databaseName) {
        List<Checkpoint> all = listCheckpoints(databaseName);
        return all.isEmpty() ? Checkpoint.EMPTY : all.get(all.size() - 1);
    }

    /** The directory of the checkpoint of the database at lsn. */
    public File getCheckpointDir(String databaseName, LogSequenceNumber lsn) {
        return new File(databaseDir(databaseName), dirName(lsn));
    }

    /** Deletes all checkpoints of the database. */
    public void deleteDatabase(String databaseName) {
        deleteFile(databaseDir(databaseName).getPath());
        materialized.remove(databaseName);
        lsns.remove(databaseName);
    }

    /** The data files of a checkpoint directory, with those of its index directories. */
    static List<File> listDataFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    result.addAll(listDataFiles(file));
                } else if (new DataFileFilter(null, null).accept(file) && !file.getName().endsWith(".tmp")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** The number in the name of a numbered data file (blockfile_3.idx gives 3), or -1. */
    public static int parseCheckpointNumber(File file) {
        Matcher m = NUMBERED_FILE.matcher(file.getName());
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Reads the header of the checkpoint in dir. */
    public static DBDATAMODEL$CheckpointHeader readHeader(File dir) throws IOException {
        return DBDATAMODEL$CheckpointHeader.parseFrom(Files.readAllBytes(new File(dir, HEADER_FILE).toPath()));
    }

    /** Reads a replica set file of a checkpoint of the given version. */
    public static ReplicaSet readReplicaSet(File file, ReplicaRequestFactory parser,
            DBDATAMODEL$CheckpointHeader$Version version) throws IOException {
        return new ReplicaSet(DBDATAMODEL$ReplicaSet.parseFrom(Files.readAllBytes(file.toPath())), parser);
    }
}
