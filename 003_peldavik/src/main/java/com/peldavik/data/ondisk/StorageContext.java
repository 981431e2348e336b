package com.peldavik.data.ondisk;

import com.peldavik.data.storage.FilePathResolver;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.SortedMap;
import java.util.TreeMap;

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

    /** Every storage file id the device holds, with the length of its data file. */
    public SortedMap<String, Long> listFiles() throws IOException {
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) {
            throw new IOException("cannot list " + root);
        }
        SortedMap<String, Long> files = new TreeMap<>();
        for (File dir : dirs) {
            File[] data = dir.listFiles((d, name) -> name.endsWith(".data"));
            if (data == null) {
                throw new IOException("cannot list " + dir);
            }
            for (File file : data) {
                String name = file.getName();
                files.put(URLDecoder.decode(name.substring(0, name.length() - 5), StandardCharsets.UTF_8), file.length());
            }
        }
        return files;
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
