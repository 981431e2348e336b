package com.peldavik.api;

import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest$Builder;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MetricsDataSourceServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the services registered with the registry in API form.
 */
class ServiceListSupplier {
  private final DIRREGISTRYServiceClient registryClient;
  @SuppressWarnings("unused")
  private final MetricsDataSourceServiceClient metricsClient;

  ServiceListSupplier(DIRREGISTRYServiceClient registryClient, MetricsDataSourceServiceClient metricsClient) {
    this.registryClient = registryClient;
    this.metricsClient = metricsClient;
  }

  /**
   * The services of the given types (their names or API service types; null or empty: all),
   * whose uuid or host name matches the filter (a regular expression; null or empty: all).
   */
  List<MGMTAPI$ServiceDescription> getServicesFromRegistry(List<?> serviceTypes, String filter) {
    DIRREGISTRY$GetServicesRequest$Builder request = DIRREGISTRY$GetServicesRequest.newBuilder();
    if (serviceTypes != null) {
      for (Object type : serviceTypes) {
        request.addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.valueOf(type.toString()));
      }
    }
    Pattern pattern = filter == null || filter.isEmpty() ? null : Pattern.compile(filter);
    List<MGMTAPI$ServiceDescription> services = new ArrayList<>();
    for (DIRREGISTRY$ServiceDescription service : registryClient.getServices(request.build()).getServiceList()) {
      if (pattern == null || pattern.matcher(service.getServiceUuid()).find()
          || pattern.matcher(service.getHostname()).find()) {
        services.add(ProtoConverter.copy(service, MGMTAPI$ServiceDescription.newBuilder()).build());
      }
    }
    return services;
  }
}
