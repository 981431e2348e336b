package com.peldavik.data.storage;

import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.proto.Storage$TruncateOperation;

import java.util.List;

/** A stored file as the object store's stages see it. */
public interface ObjectFile extends FileOnDisk {
    FileVersionInfo getFileInfo();

}
