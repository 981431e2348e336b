package com.peldavik.metadata.lucene;

import com.peldavik.constants.BooleanConstant;

import java.io.File;
import java.io.IOException;

/**
 * Opens the full-text indexes of the volumes on one metadata device, each in its own directory
 * below the device's index directory.
 */
public class LuceneIndexFactory {

    /** Volumes get a full-text index only if this is set. */
    public static final BooleanConstant luceneEnabled = new BooleanConstant("metadata.lucene.enabled", false);

    private final File directory;

    public LuceneIndexFactory(File directory) {
        this.directory = directory;
    }

    /** The index of the volume (created if there is none yet). */
    public LuceneIndex openIndex(String volumeName) throws IOException {
        File volumeDirectory = new File(directory, volumeName);
        if (!volumeDirectory.isDirectory() && !volumeDirectory.mkdirs()) {
            throw new IOException("cannot create index directory " + volumeDirectory);
        }
        return new LuceneIndex(new File(volumeDirectory, "documents"));
    }
}
