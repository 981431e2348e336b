/*
 * Record visitor used by getTenantByName to find a tenant by exact name. Each visit compares the
 * configuration's name with the target. On a match, it stores the configuration in the caller's
 * one-element array and returns true.
 */
package com.peldavik.registry.database.dao;

import com.google.protobuf.Message;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.database.RecordVisitor;

class TenantNameMatcher implements RecordVisitor {
    final String tenantName;
    /**
     * Array shared with getTenantByName. Slot 0 stays null when no tenant's name matches.
     */
    final TENANTDATAMODEL$TenantDomainConfiguration[] results;
    final TenantManager manager;

    TenantNameMatcher(TenantManager manager, String tenantName, TENANTDATAMODEL$TenantDomainConfiguration[] result) {
        this.manager = manager;
        this.tenantName = tenantName;
        this.results = result;
    }

    /**
     * Returns true if a given tenant name matches the name,
     * stops further tenant searching.
     */
    public boolean matchesName(String id, TENANTDATAMODEL$TenantDomainConfiguration config) {
        // The match is an exact, case-sensitive string comparison.
        if (tenantName.equals(config.getName())) {
            results[0] = config;
            return true;
        }
        return false;
    }
    @Override
    public boolean visit(String id, Message config) { return this.matchesName(id, (TENANTDATAMODEL$TenantDomainConfiguration) config); }
}
