/*
 * Checks that a quota pool already stored in the quota-pool table is handed to the quota manager
 * when the enforcer becomes active. The test builds a one-table database in a temporary directory
 * and writes pool "q1" into it. It gives the enforcer a QuotaPoolDao over that table and a manager
 * whose updateQuotaPool only records the ids it receives. After onActiveChanged(true), exactly
 * ["q1"] is expected.
 */
package com.peldavik.registry.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.TableDatabase;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.service.QuotaManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quota pools stored before a (re)start reach the quota manager once the registry is active. */
class QuotaEnforcerTest {
  @Test
  void storedPoolsReachTheQuotaManagerOnActivation(@TempDir File dir) {
    // An anonymous subclass pins getVersion to 1 for this database; the table is defined as a
    // collection table over QuotaPool messages.
    TableDatabase db = new TableDatabase(new DatabaseConfig(dir, null), null, new TableDefinition[] {
        TableDefinition.collectionTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS, 1, "q:",
            QUOTADATAMODEL$QuotaPool.getDefaultInstance())}) {
      @Override
      public int getVersion() {
        return 1;
      }
    };
    Table table = db.getTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS);
    table.put("q1", QUOTADATAMODEL$QuotaPool.newBuilder().setQuotaPoolId("q1").build());
    List<String> seen = new ArrayList<>();
    // refreshQuotaPools is left empty, so the only visible effect on the manager is the list of
    // ids passed to updateQuotaPool.
    QuotaManager manager = new QuotaManager(null, null) {
      @Override
      public void updateQuotaPool(QUOTADATAMODEL$QuotaPool pool) {
        seen.add(pool.getQuotaPoolId());
      }

      @Override
      public void refreshQuotaPools() {
      }
    };
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    try {
      // The assertion runs right after this call without waiting on the executor, so the stored
      // pool is expected to be delivered by the time onActiveChanged returns.
      new QuotaEnforcer(manager, new QuotaPoolDao(table, null, manager), executor).onActiveChanged(true);
      assertEquals(List.of("q1"), seen);
    } finally {
      // shutdownNow stops the executor's thread even if the enforcer scheduled work on it; the
      // database is closed after that.
      executor.shutdownNow();
      db.close();
    }
  }
}
