package com.peldavik.metadata.attributes;

import com.peldavik.metadata.database.AccountingOperationType;

/**
 * One accounting-relevant operation on one file, as annotated on log records.
 */
public class AccountingOperation {
    private final AccountingOperationType type;
    private final long fileId;

    public AccountingOperation(AccountingOperationType type, long fileId) {
        this.type = type;
        this.fileId = fileId;
    }

    /** An operation of the first type on the file, as used to size annotations. */
    public static AccountingOperation forFileId(long fileId) {
        return new AccountingOperation(AccountingOperationType.ADD_FILE, fileId);
    }

    public AccountingOperationType getType() {
        return type;
    }

    public long getFileId() {
        return fileId;
    }

    @Override
    public String toString() {
        return type + ":" + fileId;
    }
}
