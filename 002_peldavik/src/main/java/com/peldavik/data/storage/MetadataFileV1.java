package com.peldavik.data.storage;

import com.peldavik.data.ondisk.MetadataFile;

/** Metadata kept entirely in its own file next to the data file (persistent format V1). */
public class MetadataFileV1 extends MetadataFile {
    public MetadataFileV1(String path) {
        super(path);
    }
}
