/*
 * Callback invoked by the tenant notifiers with the affected tenant id.
 */
package com.peldavik.registry.database.dao;

public interface TenantListener {
    void onTenantChanged(String tenantId);
}
