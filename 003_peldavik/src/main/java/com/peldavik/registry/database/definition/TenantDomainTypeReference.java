package com.peldavik.registry.database.definition;

import com.google.common.reflect.TypeToken;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;

/**
 * The record type of the tenant table.
 */
class TenantDomainTypeReference extends TypeToken<TENANTDATAMODEL$TenantDomainConfiguration> {
}
