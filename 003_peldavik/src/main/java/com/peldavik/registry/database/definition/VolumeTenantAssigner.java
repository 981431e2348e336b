/*
 * Fills in a tenant id on volume records that lack one. Each visited record is treated as a
 * UuidRecord, and a volume that is not deleted and has a null or empty tenant id is written back
 * to the same table under the same name with the given tenant id.
 */
package com.peldavik.registry.database.definition;

import com.google.common.base.Strings;
import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$UuidRecord;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;

class VolumeTenantAssigner implements RecordVisitor {
    final String tenantId;
    final Table table;

    VolumeTenantAssigner(String tenantId, Table table) {
        this.tenantId = tenantId;
        this.table = table;
    }

    @Override
    public boolean visit(String name, Message message) {
        return assignTenantIfMissing(name, (DIRDATAMODEL$UuidRecord) message);
    }

    public boolean assignTenantIfMissing(String name, DIRDATAMODEL$UuidRecord record) {
        // Records with no volume, deleted volumes, and volumes that already carry a tenant id are
        // left untouched.
        if (record.hasVolume() && !record.getVolume().getDeleted() &&
                Strings.isNullOrEmpty(record.getVolume().getTenantId())) {
            DIRDATAMODEL$UuidRecord newRecord =
                    record.toBuilder()
                            .setVolume(
                                    record.getVolume().toBuilder().setTenantId(tenantId))
                            .build();
            table.put(name, newRecord);
        }

        // Returns false whether or not a record was written.
        return false;
    }
}
