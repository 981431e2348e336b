/*
 * Runs one retryable transaction in which AccountingEntryVisitor zeroes or trims every accounting
 * record while totalling failure domain file counts into the preprocessor. It then stores that
 * total as a single failure domain record. The caller must zero preprocessor.failureDomainFiles
 * first, since the visitor only adds to it.
 */
package com.peldavik.metadata.mirror;

import com.google.common.primitives.Ints;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.metadata.attributes.storage.AccountingValue;

class InitFailureDomainAccounting extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final MirroringCheckpointPreprocessor preprocessor;

    InitFailureDomainAccounting(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume) {
        this.preprocessor = preprocessor;
        this.volume = volume;
    }

    @Override
    public Void execute() {
        try (ReadTransaction openTransaction = volume.openRootDirectory((ResultHandler) null)) {
            // Reset all accounting records while summing up the failure domain files,
            // then store that sum under the failure domain key -1.
            volume.getVolume().visitAccounting(new AccountingEntryVisitor(this, openTransaction));
            // Ints.toByteArray(-1) gives four big-endian bytes, each 0xFF, which then get the
            // failure domain prefix.
            byte[] key = AccountingType.FAILURE_DOMAIN.addPrefixToKey(Ints.toByteArray(-1));
            volume.getVolume().putAccounting(key,
                    new AccountingValue(preprocessor.failureDomainFiles), openTransaction);
            // Committing once makes the zeroed records and the new total land together.
            openTransaction.commit();
        }
        return null;
    }
}
