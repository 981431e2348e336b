/*
 * Change queued by deleteTenant. Its onCommit passes the deleted tenant's id to each listener of
 * the manager through onTenantChanged, in registration order.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.List;

class TenantDeleteNotifier implements Change {
    final String tenantId;
    final TenantManager manager;

    TenantDeleteNotifier(TenantManager manager, String tenantId) {
        this.manager = manager;
        this.tenantId = tenantId;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {

        for (TenantListener listener : (List<TenantListener>) manager.listeners) {
            listener.onTenantChanged(tenantId);
        }
    }

}
