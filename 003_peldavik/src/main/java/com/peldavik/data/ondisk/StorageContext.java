package com.peldavik.data.ondisk;

import com.peldavik.data.storage.FilePathResolver;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Where a device keeps its files: below its data directory, in one of 256 subdirectories chosen
 * by the hash of the file id, a data file and a metadata file per storage file id.
 */
public class StorageContext implements FilePathResolver {
    private final File root;

    public StorageContext(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    private File directoryOf(String fileId) {
        File dir = new File(root, String.format("%02x", fileId.hashCode() & 0xff));
        dir.mkdirs();
        return dir;
    }

    private static String nameOf(String fileId) {
        return URLEncoder.encode(fileId, StandardCharsets.UTF_8);
    }

    @Override
    public String getDataPath(String fileId, FILEDATAMODEL$PersistentFormat format) {
        return new File(directoryOf(fileId), nameOf(fileId) + ".data").getPath();
    }

    @Override
    public String getMetadataPath(String fileId, FILEDATAMODEL$PersistentFormat format) {
        return new File(directoryOf(fileId), nameOf(fileId) + ".meta").getPath();
    }
}
