/*
 * Empties a database table chosen by name: the name is turned into a table handle, the handle is
 * looked up in the database, and the table is cleared. Both a bad name and a missing table end in
 * an INVALID_ARGUMENTS error.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.Table;

/**
 * Empties a table named by its handle, as configured for repairing a damaged table.
 */
class TableCleaner {
    static void clearTable(String tableName, Database database) throws ErrorResponseException {
        DIRDATAMODEL$TableHandle handle;
        try {
            // Trimming and upper-casing let " foo " match the constant FOO. A null name is not
            // caught here.
            handle = DIRDATAMODEL$TableHandle.valueOf(tableName.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown name makes valueOf throw IllegalArgumentException, which is reported as a
            // caller error.
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unknown table %s", tableName);
        }
        Table table = database.getTable(handle);
        // The name is a valid handle, but this database has no table for it.
        if (table == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Table %s is not defined", tableName);
        }
        Logging.logMessage(Logging.LEVEL_WARN, TableCleaner.class, "Clearing database table %s", tableName);
        table.clear();
    }
}
