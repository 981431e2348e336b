/*
 * Builds tenant stream messages from the TenantManager held by TenantStream. A full response
 * converts every stored tenant with TenantConverter. An update converts only the tenant named by
 * the UUID that TenantStream publishes.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.TENANT$StreamTenantEventsResponse;
import com.peldavik.proto.TENANT$StreamTenantEventsResponse$Builder;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.registry.service.TenantConverter;


class TenantResponder extends CredentialResponseStream {
  final TenantStream tenantStream;

  TenantResponder(
          TenantStream tenantStream,
          TENANT$StreamTenantEventsResponse initialResponse) {
    super(initialResponse);
    this.tenantStream = tenantStream;
  }

  @SuppressWarnings("unchecked")
  public TENANT$StreamTenantEventsResponse buildFullResponse() {
    TENANT$StreamTenantEventsResponse$Builder response =
            TENANT$StreamTenantEventsResponse.newBuilder();
    // One converted tenant per stored tenant; with no tenants stored, the response is empty.
    for (TENANTDATAMODEL$TenantDomainConfiguration tenant
            : tenantStream.database.getAllTenants()) {
      response.addTenant(TenantConverter.toProtoTenant(tenant));
    }
    return response.build();
  }

  public TENANT$StreamTenantEventsResponse buildUpdateResponse(String tenantUuid) {
    TENANTDATAMODEL$TenantDomainConfiguration tenant = tenantStream.database.findTenant(tenantUuid);
    // An unknown UUID, such as a tenant that is no longer stored, logs a warning and returns null;
    // no message names that tenant.
    if (tenant == null) {
      Logging.logMessage(
              Logging.LEVEL_WARN,
              this,
              "Could not process update notification for tenant with UUID %s: Does not exist.",
              tenantUuid);
      return null;
    }
    TENANT$Tenant result = TenantConverter.toProtoTenant(tenant);
    return TENANT$StreamTenantEventsResponse.newBuilder().addTenant(result).build();
  }

  @Override
  public Message getUpdateMessage(Object tenantUUid) {
    // The update object must be a String UUID; any other type throws ClassCastException.
    return buildUpdateResponse((String) tenantUUid);
  }

  @Override
  public Message getFullMessage() {
    return buildFullResponse();
  }
}
