package com.peldavik.metadata.fileops;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MRCLOWLEVEL$Stat;

/**
 * The outcome of creating a directory entry: the new record and its stat, or, for a retried
 * request that created it before, the existing one (a replay: nothing new to store or announce).
 */
public class CreateResult {

    private final FileMetadataRecord file;
    private final MRCLOWLEVEL$Stat stat;
    private final boolean replay;

    CreateResult(FileMetadataRecord file, MRCLOWLEVEL$Stat stat, boolean replay) {
        this.file = file;
        this.stat = stat;
        this.replay = replay;
    }

    public FileMetadataRecord getFile() {
        return file;
    }

    public FileMetadataRecord getRecord() {
        return file;
    }

    public MRCLOWLEVEL$Stat getStat() {
        return stat;
    }

    public boolean isReplay() {
        return replay;
    }

    public boolean alreadyExisted() {
        return replay;
    }

    public boolean isExisting() {
        return replay;
    }
}
