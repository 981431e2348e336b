/*
 * Waits for the first replicated change to an empty database and answers it by creating the local
 * database. The initial layout records are gathered into an IndexSpecList. The change then creates
 * the database from them, using the factory's volume, the replica set and the layout's index
 * configuration. onFinished signals the optional completion callback with a null result.
 */
package com.peldavik.metadata.attributes.storage;

import lombok.SneakyThrows;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.replication.ChangeListener;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.database.transaction.IndexSpecList;

/**
 * Creates and initializes the local database once the first transaction arrives.
 */
class EmptyDatabaseInitializer implements ChangeListener
{
    final DatabaseFactory factory;
    final ReplicaSet replicaGroup;
    final ResultHandler completionCallback;
    
    EmptyDatabaseInitializer(DatabaseFactory factory, ReplicaSet replicaGroup, ResultHandler completionCallback)
    {
        this.factory = factory;
        this.replicaGroup = replicaGroup;
        this.completionCallback = completionCallback;
    }

    @Override
    @SneakyThrows
    public void onChange(DatabaseChange t)
    {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) First transaction for an empty async replicated database received, creating and initializing local database %s",
                t.getDeviceId(), factory.volume);
        
        final IndexSpecList databaseSpecs = new IndexSpecList();

        // Collect the entries of the initial layout
        VolumeAccounting.writeInitialLayout(databaseSpecs);

        // The array is sized from the list, so it is filled exactly.
        final DbRecordEntry[] initialLayoutEntries = databaseSpecs.getEntries().toArray(new DbRecordEntry[databaseSpecs.size()]);
        t.createDatabase(factory.volume, replicaGroup, VolumeLayout.getIndexConfiguration(), initialLayoutEntries);
    }

    @Override
    public void onFinished()
    {
        // The callback is optional; a null one is skipped.
        if (completionCallback != null)
        {
            completionCallback.handleResult(null);
        }
    }
}
