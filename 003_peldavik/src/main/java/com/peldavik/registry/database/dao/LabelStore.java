/*
 * Labels live in one table under a key made of the namespace number, entity type number, entity id
 * and name, and are read back by key, by predicate or all at once. Writes do not open their own
 * transaction: save and delete put or remove rows in the caller's transaction and add a change to
 * it that calls onRefresh on each registered listener. Listeners therefore hear nothing unless the
 * caller commits that transaction.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.constants.StringConstant;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.streaming.LabelListener;
import com.peldavik.registry.streaming.LabelSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Labels of volumes, tenants and services, keyed by namespace, entity type, entity and name.
 * Listeners are refreshed after every committed change.
 */
public class LabelStore implements LabelSource {
    /** A volume with this system label is placed as a high-load volume. */
    static final StringConstant highLoadLabel = new StringConstant("registry.highLoadLabel", "high-load");

    private final Table table;
    /**
     * A copy-on-write list lets a listener be added while a change is looping over the listeners;
     * that loop sees the list as it was when it began.
     */
    private final List<LabelListener> listeners = new CopyOnWriteArrayList<>();

    public LabelStore(Table table) {
        this.table = table;
    }

    public void addListener(LabelListener listener) {
        listeners.add(listener);
    }

    static String key(DIRDATAMODEL$StoredLabel$Namespace namespace, DIRDATAMODEL$StoredLabel$EntityType type,
            String entityId, String name) {
        // Namespace and type enter the key as their protobuf numbers. For example, namespace
        // number 1, type number 2, entity "v1" and name "x" give "1/2/v1/x".
        return namespace.getNumber() + "/" + type.getNumber() + "/" + entityId + "/" + name;
    }

    static String key(DIRDATAMODEL$StoredLabel label) {
        return key(label.getNamespace(), label.getEntityType(), label.getEntityId(), label.getName());
    }

    /** Labels of the namespace and type, optionally only of one entity and one name. */
    public static Predicate<DIRDATAMODEL$StoredLabel> filter(DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type, ByteString entityId, ByteString name) {
        // A null entityId or name drops that condition, so passing both as null matches every
        // label of the namespace and type. Ids and names are compared as raw bytes, not as decoded
        // strings.
        return label -> label.getNamespace() == namespace && label.getEntityType() == type
                && (entityId == null || label.getEntityIdBytes().equals(entityId))
                && (name == null || label.getNameBytes().equals(name));
    }

    public DatabaseTransaction beginTransaction() {
        return table.beginTransaction();
    }

    @Override
    public Collection getLabels() {
        return table.getAll();
    }

    public List listAll() {
        return table.getAll();
    }

    @SuppressWarnings("unchecked")
    public List<DIRDATAMODEL$StoredLabel> query(Predicate<DIRDATAMODEL$StoredLabel> predicate) {
        return table.filter(predicate);
    }

    public DIRDATAMODEL$StoredLabel find(DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type, String entityId, String name) {
        return (DIRDATAMODEL$StoredLabel) table.get(key(namespace, type, entityId, name));
    }

    /**
     * Only the key's presence is checked, under the SYSTEM namespace and the VOLUME type, so the
     * label's other fields play no part. The label name is read from the setting on each call,
     * with "high-load" as its default.
     */
    public boolean isHighLoad(String volumeUuid) {
        return table.contains(key(DIRDATAMODEL$StoredLabel$Namespace.SYSTEM,
                DIRDATAMODEL$StoredLabel$EntityType.VOLUME, volumeUuid, highLoadLabel.get()));
    }

    public void save(DIRDATAMODEL$StoredLabel label, DatabaseTransaction txn) {
        table.put(key(label), label, txn);
        // Each saved label adds its own change, so saving a list of three labels in one
        // transaction makes every listener refresh three times once it commits.
        txn.addChange(lsn -> refreshListeners());
    }

    public void save(List<DIRDATAMODEL$StoredLabel> labels, DatabaseTransaction txn) {
        for (DIRDATAMODEL$StoredLabel label : labels) {
            save(label, txn);
        }
    }

    public void delete(List<DIRDATAMODEL$StoredLabel> labels, DatabaseTransaction txn) {
        for (DIRDATAMODEL$StoredLabel label : labels) {
            table.delete(key(label), txn);
        }
        // Unlike save, one change covers the whole list, and it is added even when the list is
        // empty.
        txn.addChange(lsn -> refreshListeners());
    }

    private void refreshListeners() {
        // Listeners get only a signal, not the changed labels, so they must reread the labels
        // themselves, for example through getLabels.
        for (LabelListener listener : listeners) {
            listener.onRefresh();
        }
    }
}
