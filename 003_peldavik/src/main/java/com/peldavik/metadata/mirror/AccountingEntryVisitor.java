/*
 * Rewrites every nonzero accounting record it is handed, using the transaction of the task that
 * created it. It also adds the file counts of failure domain records into that task's
 * preprocessor, so InitFailureDomainAccounting can store their sum afterwards.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.metadata.attributes.storage.AccountingValue;
import com.peldavik.metadata.attributes.storage.AccountingVisitor;

/**
 * Zeroes device and failure domain accounting records and keeps only the file count
 * of user, group and snapshot records.
 */
class AccountingEntryVisitor implements AccountingVisitor {
    /**
     * Transaction every putAccounting call writes into; the owning task commits it once the visit
     * finishes.
     */
    final ReadTransaction transaction;
    final InitFailureDomainAccounting accountingTask;

    AccountingEntryVisitor(InitFailureDomainAccounting accountingTask,
                           ReadTransaction transaction) {
        this.accountingTask = accountingTask;
        this.transaction = transaction;
    }

    @Override
    public void visit(AccountingType type, byte[] entity, VolumeCounters counts) {
        // the visitor gets the key without its type prefix; putAccounting takes the stored key
        byte[] key = type.addPrefixToKey(entity);
        // Records already equal to zero are neither rewritten nor counted.
        if (AccountingValue.ZERO.equals(counts)) {
            return;
        }
        switch (type) {
        case DEVICE:
            accountingTask.volume.getVolume().putAccounting(key, AccountingValue.ZERO, transaction);
            break;
        case FAILURE_DOMAIN:
            accountingTask.volume.getVolume().putAccounting(key, AccountingValue.ZERO, transaction);
            // Example: failure domain records with 3 and 5 files are both zeroed and raise the
            // running sum by 8.
            accountingTask.preprocessor.failureDomainFiles += counts.getFileCount();
            break;
        case USER:
        case GROUP:
            accountingTask.volume.getVolume().putAccounting(key, new AccountingValue(
                            counts.getFileCount()),
                    transaction);
            break;
        case VOLUME_SNAPSHOT:
            // Both branches write the same value, so the record keeps only its file count whatever
            // the snapshot type.
            if (accountingTask.volume.getVolume().getSnapshotType() == VersioningMode.CHECKPOINT_BASED) {
                accountingTask.volume.getVolume().putAccounting(key, new AccountingValue(
                                counts.getFileCount()),
                        transaction);
                break;
            }
            accountingTask.volume.getVolume().putAccounting(key, new AccountingValue(
                            counts.getFileCount()),
                    transaction);
            break;
        default:
            // Any other type aborts the whole visit with an exception before the owning task
            // commits.
            throw new UnsupportedOperationException("Unsupported accounting type: " + type);
        }
    }
}
