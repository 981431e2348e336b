/*
 * Answers paths under /v1 with Consul-style JSON lists of registered services, built from registry
 * getServices calls. render admits at most requestLimit concurrent requests, starts async
 * processing and schedules an AsyncRequestTask on a single-thread scheduler after a delay taken
 * from the query's wait parameter and capped by pollInterval. serveRequest builds the JSON with
 * appendCatalogJson, raises a per-URL index when the response hash changes, and writes the body
 * with an X-Consul-Index header. It then releases the in-flight slot and completes the context.
 * requestsInFlight is the shared state, guarded by this object's lock.
 */
package com.peldavik.registry.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.statuspage.StatusModule;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the consul service and health catalog for the Peldavik services.
 */
public class ConsulServiceCatalog extends StatusModule {
  /**
   * Both the default and the upper bound for the delay before a request is answered; see
   * parseWaitMillis.
   */
  private static final TimeConstant pollInterval = new TimeConstant("consul.pollInterval", 30L, TimeUnit.SECONDS);
  // Limit to restrict the concurrent load on the registry
  private static final IntegerConstant requestLimit = new IntegerConstant("consul.requestLimit", 50);

  private final DIRREGISTRYServiceClient registryClient;
  /**
   * Captures the word characters after dc=; a bare dc= yields an empty capture.
   */
  private static Pattern datacenterPattern = Pattern.compile("dc=(\\w*)&?");
  /**
   * Captures the digits of a wait=<n>ms parameter; the digit run may be empty.
   */
  private static Pattern waitPattern = Pattern.compile("wait=(\\d*)ms&?");

  /**
   * Takes the word after the "peldavik-" prefix, e.g. "/v1/health/service/peldavik-data" yields
   * "data".
   */
  private static Pattern servicePattern = Pattern.compile("/v1/.*/.*/quobyte-(\\w+)&?");
  /**
   * Per request URI, the index last sent in X-Consul-Index; an unseen URI is read as 1 before the
   * bump in serveRequest.
   */
  private Map indexByUrl;
  /**
   * Per request URI, the String hash of the last response body, stored as a Long.
   */
  private Map hashByUrl;
  /**
   * Admitted requests not yet finished; guarded by this object's monitor, raised in render and
   * lowered in serveRequest.
   */
  private int requestsInFlight;
  /**
   * A single thread, so scheduled tasks run one at a time in order of their due time.
   */
  private final ScheduledExecutorService scheduler;

  public ConsulServiceCatalog(DIRREGISTRYServiceClient registryClient) {
    this.registryClient = registryClient;
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
    this.indexByUrl = new TreeMap();
    this.hashByUrl  = new TreeMap();
  }

  @Override
  public String getTitle() {
    return "Consul Service Catalog";
  }

  @Override
  public String getPath() {
    return "/v1";
  }

  @Override
  public boolean isPublic() {
    return true;
  }

  @Override
  public boolean requiresLogin() {
    return false;
  }

  @Override
  public void render(String url, HttpServletRequest req, HttpServletResponse resp) {
    // The check and the increment share one lock so two callers can't both pass when only one slot
    // is left.
    synchronized (this) {
      if (requestsInFlight >= requestLimit.get()) {
        resp.setStatus(429); // Too Many Requests
        return;
      }
      requestsInFlight++;
    }
    // A null query or a query without wait gives the full poll interval, so a plain request is
    // answered only after that delay.
    long waitMs = parseWaitMillis(req.getQueryString());
    AsyncContext context = req.startAsync(req, resp);
    context.setTimeout(0); // no timeout
    // The slot taken above is given back in serveRequest's finally block, which also completes the
    // context.
    scheduler.schedule(new AsyncRequestTask(this, context), waitMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Builds one catalog entry; the status server supplies address and port, which is why isUsable
   * drops services without one. Both index fields are fixed at 1.
   */
  Object toConsulService(DIRREGISTRY$ServiceDescription serviceDescription, String serviceName, String datacenter) {
    Map result = Maps.newHashMap();
    result.put("ID", serviceDescription.getServiceUuid());
    result.put("Address", serviceDescription.getStatusServer().getIpAddress());
    result.put("Node", serviceDescription.getHostname());
    result.put("Datacenter", datacenter);
    result.put("CreateIndex", 1);
    result.put("ModifyIndex", 1);
    result.put("ServiceName", serviceName);
    result.put("ServicePort", serviceDescription.getStatusServer().getPort());
    return result;
  }

  /*
   * Builds one entry of the consul health endpoint: the node, the service and
   * a single availability check.
   */
  Object toHealthEntry(DIRREGISTRY$ServiceDescription serviceDescription, String serviceName, String datacenter) {

    Map node = ImmutableMap.of(
      "Node", serviceDescription.getHostname(),
      "Address",  serviceDescription.getStatusServer().getIpAddress());

    Map service = ImmutableMap.of(
      "ID", serviceDescription.getServiceUuid(),
      "Service", serviceDescription.getServiceUuid(),
      "Port", serviceDescription.getStatusServer().getPort()
    );

    Map check = Maps.newHashMap();
    check.put("Node", serviceDescription.getHostname());
    check.put("CheckID", "peldavikAvailability");
    check.put("Name", "Peldavik monitoring service availability");
    // Availability maps to the check status: true gives passing, false gives critical.
    check.put("Status", serviceDescription.getIsAvailable() ? "passing" : "critical");
    check.put("ServiceID", serviceName);
    check.put("ServiceName", serviceName);

    return ImmutableMap.of(
      "Node", node,
      "Service", service,
      "Checks", ImmutableList.of(check)
    );
  }

  /**
   * Maps the name from extractServiceName to a service type; an empty or unknown name throws
   * IllegalArgumentException, which serveRequest catches and logs.
   */
  static DIRDATAMODEL$NetworkServiceRegistration$ServiceType parseServiceType(String url) {
    String serviceName = extractServiceName(url);

    if (serviceName.equals("registry")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE;
    } else if (serviceName.equals("metadata")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE;
    } else if (serviceName.equals("data")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE;
    } else if (serviceName.equals("s3")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.S3_PROXY;
    } else if (serviceName.equals("client")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT;
    } else if (serviceName.equals("nfs")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.NFS_PROXY;
    } else if (serviceName.equals("webconsole")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.WEBCONSOLE;
    } else if (serviceName.equals("api")) {
      return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY;
    } else {
      throw new IllegalArgumentException("Unknown service type " + serviceName);
    }
  }

  /**
   * Gives the tag for a service type, matching parseServiceType's names with the prefix added; a
   * type without a case throws, and newServiceTypeMap calls this for every enum value.
   */
  static String toServiceTag(DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType) {
    switch (serviceType) {
      case DIRECTORY_SERVICE: return "peldavik-registry";
      case METADATA_SERVICE: return "peldavik-metadata";
      case STORAGE_SERVICE: return "peldavik-data";
      case CLIENT: return "peldavik-client";
      case API_PROXY: return "peldavik-api";
      case NFS_PROXY: return "peldavik-nfs";
      case WEBCONSOLE: return "peldavik-webconsole";
      case S3_PROXY: return "peldavik-s3";
      default: throw new IllegalArgumentException("Unknown service type " + serviceType.name());
    }
  }

  /**
   * Returns the first capture group of servicePattern found anywhere in the URL, or an empty
   * string when nothing matches.
   */
  static String extractServiceName(String url) {
    Matcher matcher = servicePattern.matcher(url);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return "";
    }
  }


  /**
   * Null queries and queries without dc= give an empty datacenter; otherwise the first match wins,
   * e.g. dc=eu1&wait=100ms yields eu1.
   */
  static String extractDatacenter(String query) {
    if (query == null) {
      return "";
    }
    Matcher matcher = datacenterPattern.matcher(query);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return "";
    }
  }

  /**
   * Delay in milliseconds before answering, never above the poll interval. With the 30-second
   * default, wait=5000ms gives 5000, wait=90000ms gives 30000, and wait=ms or a digit run too long
   * for a long fails to parse and gives 30000.
   */
  static long parseWaitMillis(String query) {
    if (query == null) {
      return pollInterval.getInMs();
    }
    Matcher matcher = waitPattern.matcher(query);
    if (matcher.find()) {
      try {
        return Math.min(Long.parseLong(matcher.group(1)), pollInterval.getInMs());
      } catch (NumberFormatException e) {
        return pollInterval.getInMs();
      }
    } else {
      return pollInterval.getInMs();
    }
  }

  /**
   * Dispatches on URL prefix and appends that endpoint's JSON to out; each branch makes one
   * getServices call and keeps only the descriptions isUsable accepts. Exceptions from
   * parseServiceType, the registry client or the encoder pass to the caller.
   */
  void appendCatalogJson(String url, String query, StringBuilder out) throws JsonParseException {
    if (url.startsWith("/v1/catalog/services")) {
      DIRREGISTRY$GetServicesRequest getServices = DIRREGISTRY$GetServicesRequest.newBuilder().build();
      DIRREGISTRY$GetServicesResponse serviceList = registryClient.getServices(getServices);

      // The datacenter is parsed but not used for filtering
      extractDatacenter(query);

      // Every tag is preloaded with an empty list, so the get below never returns null and tags
      // without services still appear with an empty array.
      Map services = newServiceTypeMap();
      for (DIRREGISTRY$ServiceDescription serviceDescription : serviceList.getServiceList()) {
        if (isUsable(serviceDescription)) {
          ((List) services.get(toServiceTag(serviceDescription.getServiceType()))).add(serviceDescription.getServiceUuid());
        }
      }
      out.append(JsonCodec.encode(services));

    } else if (url.startsWith("/v1/catalog/service/peldavik-")) {
      // Parsed before the registry call, so an unknown name throws before any request is sent.
      DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType = parseServiceType(url);
      String datacenter = extractDatacenter(query);
      // The reported service name is rebuilt from the extracted word rather than copied from the
      // URL.
      String serviceName = "peldavik-" + extractServiceName(url);

      List consulServices = Lists.newArrayList();
      // The request is limited to the single service type named in the URL.
      DIRREGISTRY$GetServicesRequest getServices = DIRREGISTRY$GetServicesRequest.newBuilder().addServiceType(serviceType).build();
      DIRREGISTRY$GetServicesResponse serviceList = registryClient.getServices(getServices);
      for (DIRREGISTRY$ServiceDescription serviceDescription : serviceList.getServiceList()) {
        if (isUsable(serviceDescription)) {
          consulServices.add(toConsulService(serviceDescription, serviceName, datacenter));
        }
      }

      out.append(JsonCodec.encode(consulServices));
    } else if (url.startsWith("/v1/health/service/peldavik-")) {
      DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType = parseServiceType(url);
      String serviceName = "peldavik-" + extractServiceName(url);
      String datacenter = extractDatacenter(query);

      List healthEntries = Lists.newArrayList();
      DIRREGISTRY$GetServicesRequest getServices = DIRREGISTRY$GetServicesRequest.newBuilder().addServiceType(serviceType).build();
      DIRREGISTRY$GetServicesResponse serviceList = registryClient.getServices(getServices);
      for (DIRREGISTRY$ServiceDescription serviceDescription : serviceList.getServiceList()) {
        if (isUsable(serviceDescription)) {
          healthEntries.add(toHealthEntry(serviceDescription, serviceName, datacenter));
        }
      }

      out.append(JsonCodec.encode(healthEntries));
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Consul service interface received request for unknown url %s", url);
      // Unknown paths still get an empty JSON object, sent with a 200 status by serveRequest.
      out.append("{}");
    }
  }

  /**
   * Services without a status server are dropped since their address and port are read from it;
   * clients are kept only while available, every other type regardless of availability.
   */
  private static boolean isUsable(DIRREGISTRY$ServiceDescription serviceDescription) {
    if (!serviceDescription.hasStatusServer()) {
      return false;
    } else if (serviceDescription.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT) {
      return serviceDescription.getIsAvailable();
    } else {
      return true;
    }
  }


  /**
   * Maps each tag from toServiceTag to its own fresh empty list.
   */
  private static Map newServiceTypeMap() {
    Map consulServiceByPeldavikService = new HashMap();
    DIRDATAMODEL$NetworkServiceRegistration$ServiceType[] serviceTypes = DIRDATAMODEL$NetworkServiceRegistration$ServiceType.values();
    for (DIRDATAMODEL$NetworkServiceRegistration$ServiceType type : serviceTypes) {
      consulServiceByPeldavikService.put(toServiceTag(type), new ArrayList());
    }
    return consulServiceByPeldavikService;
  }

  /**
   * Handles one request end to end; any failure is only logged, and the finally block always frees
   * the slot and completes the context, which would otherwise stay open because its timeout is
   * disabled.
   */
  void serveRequest(AsyncContext context) {
    try {
      HttpServletResponse response = (HttpServletResponse) context.getResponse();
      HttpServletRequest request = (HttpServletRequest) context.getRequest();
      URI url = new URI(request.getRequestURI());

      StringBuilder buffer = new StringBuilder();
      String query = request.getQueryString();

      appendCatalogJson(url.toString(), query, buffer);
      // An int hash widened to long, so it can never equal the Long.MIN_VALUE default used for
      // unseen URLs.
      long responseChecksum = buffer.toString().hashCode();

      // Bump the consul index whenever the response for this url changes
      int newIndex = (Integer) indexByUrl.getOrDefault(url.toString(), 1);
      // Example: the first request for a URI reads index 1, finds no hash, and stores index 2 with
      // its hash; an identical later body sends 2 again, a changed one sends 3.
      if (responseChecksum != (Long) hashByUrl.getOrDefault(url.toString(), Long.MIN_VALUE)) {
        newIndex++;
        indexByUrl.put(url.toString(), newIndex);
        hashByUrl.put(url.toString(), responseChecksum);
      }
      response.setContentType("application/javascript");
      response.setHeader("X-Consul-Index", Integer.toString(newIndex));
      response.setStatus(HttpServletResponse.SC_OK);
      // Written after the index is recorded, so if writing fails the index already reflects this
      // body.
      response.getWriter().println(buffer.toString());
    } catch (Exception e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e, "Failed to generate consul response due to %s", e);
    } finally {
      synchronized (this) {
        requestsInFlight--;
      }
      context.complete();
    }
  }
}
