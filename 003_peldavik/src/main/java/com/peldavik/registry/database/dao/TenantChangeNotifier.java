/*
 * Change queued by saveTenant. Its onCommit passes the tenant id to each listener registered on
 * the manager, in registration order.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.List;

class TenantChangeNotifier implements Change {
    final String tenantId;
    final TenantManager manager;

    TenantChangeNotifier(TenantManager manager, String tenantId) {
        this.manager = manager;
        this.tenantId = tenantId;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {

        // The manager's list is raw, so it is cast here to read TenantListener elements.
        for (TenantListener listener : (List<TenantListener>) manager.listeners) {
            listener.onTenantChanged(tenantId);
        }
    }

}
