package com.peldavik.metadata.store.keyvalue.accounting;

import com.peldavik.database.cursor.CursorEntry;

/**
 * One step of a snapshot deletion: the file it deleted (null if none) and the look-ahead entry
 * to continue with (null: continue with the cursor's next entry).
 */
public class DeletionResult {

    private final DeletedFile deletedFile;
    private final CursorEntry nextEntry;

    public DeletionResult(DeletedFile deletedFile, CursorEntry nextEntry) {
        this.deletedFile = deletedFile;
        this.nextEntry = nextEntry;
    }

    public DeletedFile getDeletedFile() {
        return deletedFile;
    }

    public CursorEntry getNextEntry() {
        return nextEntry;
    }
}
