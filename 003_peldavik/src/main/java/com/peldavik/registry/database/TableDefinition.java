package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL$SecondaryIndexValue;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Describes one table of a {@link TableDatabase}: its handle, the record type group it is stored
 * under, the key prefix within that group and the record prototype. A secondary index is a table
 * of its own whose records map a secondary key to the primary keys of the indexed table.
 */
public class TableDefinition {
    final DIRDATAMODEL$TableHandle handle;
    final int type;
    final String prefix;
    final Message prototype;
    /** Set for secondary indexes: the indexed table and the function giving a record's keys. */
    final DIRDATAMODEL$TableHandle indexedTable;
    final Function indexFunction;
    /** Optional key order and key hierarchy; plain string order without it. */
    final TaskTableExtension extension;

    private TableDefinition(DIRDATAMODEL$TableHandle handle, int type, String prefix,
            Message prototype, DIRDATAMODEL$TableHandle indexedTable, Function indexFunction,
            TaskTableExtension extension) {
        this.handle = handle;
        this.type = type;
        this.prefix = prefix;
        this.prototype = prototype;
        this.indexedTable = indexedTable;
        this.indexFunction = indexFunction;
        this.extension = extension;
    }

    /** A table that holds the whole record type group. */
    public static TableDefinition persistentTable(DIRDATAMODEL$TableHandle handle, int type,
            Message prototype) {
        return new TableDefinition(handle, type, "", prototype, null, null, null);
    }

    /** A table that shares its record type group with others, told apart by the key prefix. */
    public static TableDefinition collectionTable(DIRDATAMODEL$TableHandle handle, int type,
            String prefix, Message prototype) {
        return new TableDefinition(handle, type, prefix, prototype, null, null, null);
    }

    /**
     * A secondary index over indexedTable. keyFunction maps a record to its secondary key, a
     * collection of keys, or null for none.
     */
    public static TableDefinition secondaryIndexTable(DIRDATAMODEL$TableHandle handle, int type,
            String prefix, DIRDATAMODEL$TableHandle indexedTable, Function keyFunction) {
        return new TableDefinition(handle, type, prefix,
                DIRDATAMODEL$SecondaryIndexValue.getDefaultInstance(), indexedTable, keyFunction, null);
    }

    /** A table whose keys follow the extension's order and hierarchy. */
    public static TableDefinition tenantTable(DIRDATAMODEL$TableHandle handle, int type,
            Message prototype, TaskTableExtension extension) {
        return new TableDefinition(handle, type, "", prototype, null, null, extension);
    }

    Comparator<String> comparator() {
        return extension == null ? Comparator.naturalOrder() : extension;
    }

    boolean isIndex() {
        return indexedTable != null;
    }
}
