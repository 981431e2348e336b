/*
 * Keeps a short-lived snapshot of the client services known to the registry, the client top-N
 * metric streams, and the set of volumes each client's samples name. Each of the three queries is
 * synchronized and calls refresh first, so one query sees a single snapshot while another thread
 * waits. refresh reloads only when the snapshot is older than CACHE_TIME: it asks the registry for
 * CLIENT services and polls exactly the streams ClientMetricsParser understands. The three data
 * fields are replaced together only after both remote calls have returned.
 */
package com.peldavik.api;

import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.MGMTAPI$Client;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$MetricStream$Builder;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The clients registered with the registry and the volumes their metrics name, read together and
 * kept for a short time.
 */
class ClientListCache {
  /**
   * How long one snapshot is reused: ten seconds as built here, read in milliseconds by refresh.
   */
  private static final TimeConstant CACHE_TIME = new TimeConstant("api.clientListCacheTime",
      10L, TimeUnit.SECONDS);
  static final String VOLUME_QUALIFIER_PREFIX = "volume-uuid=";

  private final DIRREGISTRYServiceClient registryClient;
  private final MetricsDataSourceServiceClient metricsClient;

  /**
   * The snapshot fields are swapped for new objects by refresh and never changed in place, so a
   * filter pass never sees a half-built map.
   */
  private List<MGMTAPI$ServiceDescription> clients = new ArrayList<>();
  private Map<String, Set<String>> volumesByClient = new HashMap<>();
  private List<Metrics$MetricStream> clientStreams = new ArrayList<>();
  /**
   * Zero means no snapshot has been loaded yet, which makes refresh load on its first call
   * whatever the clock says.
   */
  private long refreshedAt;

  ClientListCache(DIRREGISTRYServiceClient registryClient, MetricsDataSourceServiceClient metricsClient) {
    this.registryClient = registryClient;
    this.metricsClient = metricsClient;
  }

  /** The registered clients; with a filter only those whose metrics name one of its volumes. */
  synchronized List<MGMTAPI$ServiceDescription> getClientList(Set<String> volumeUuidFilter) {
    refresh();
    List<MGMTAPI$ServiceDescription> result = new ArrayList<>();
    for (MGMTAPI$ServiceDescription client : clients) {
      // A client with no volume-tagged samples gets an empty set, so any non-null filter drops it,
      // and an empty filter drops every client; only a null filter returns all of them.
      Set<String> volumes = volumesByClient.getOrDefault(client.getServiceUuid(), new HashSet<>());
      // The registry entry's service uuid is matched against the value of the samples'
      // "client-uuid=" qualifier, which is how refresh keyed volumesByClient.
      if (volumeUuidFilter == null || volumes.stream().anyMatch(volumeUuidFilter::contains)) {
        result.add(client);
      }
    }
    return result;
  }

  /** The top-N metrics of the clients that work on one of the volumes, by client uuid. */
  synchronized Map<String, MGMTAPI$Client> getClientMetricsForVolume(Set<String> volumeUuids) {
    refresh();
    // A new parser on each call keeps clients found for earlier volume sets out of this result.
    ClientMetricsParser parser = new ClientMetricsParser();
    for (Metrics$MetricStream stream : clientStreams) {
      // The copy keeps the stream name so the parser still picks the right handler, but holds only
      // the samples of the requested volumes; with an empty set every stream arrives empty and the
      // result is an empty map.
      Metrics$MetricStream$Builder kept = Metrics$MetricStream.newBuilder().setName(stream.getName());
      for (Metrics$ValueSample sample : stream.getSampleList()) {
        if (volumeUuids.contains(volumeOf(sample))) {
          kept.addSample(sample);
        }
      }
      parser.parseMetrics(kept.build());
    }
    return parser.getClients();
  }

  synchronized int getClientCount() {
    refresh();
    return clients.size();
  }

  private void refresh() {
    long now = System.currentTimeMillis();
    // Example: last refreshed at 1,000 ms, a call at 9,000 ms sees 8,000 < 10,000 and reuses the
    // snapshot, while a call at 11,500 ms reloads it.
    if (refreshedAt != 0 && now - refreshedAt < CACHE_TIME.getInMs()) {
      return;
    }
    List<MGMTAPI$ServiceDescription> registered = new ArrayList<>();
    for (DIRREGISTRY$ServiceDescription client : registryClient.getServices(DIRREGISTRY$GetServicesRequest
        .newBuilder().addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT).build())
        .getServiceList()) {
      // Each registry description is copied into a management-API description through
      // ProtoConverter.
      registered.add(ProtoConverter.copy(client, MGMTAPI$ServiceDescription.newBuilder()).build());
    }
    List<Metrics$MetricStream> streams = metricsClient.poll(MetricsDataSource$PollRequest.newBuilder()
        .addAllMetric(ClientMetricsParser.getMetricNames()).build()).getStreamList();
    Map<String, Set<String>> volumes = new HashMap<>();
    for (Metrics$MetricStream stream : streams) {
      for (Metrics$ValueSample sample : stream.getSampleList()) {
        // A sample counts only when it has both a client and a volume qualifier; the sets merge
        // the same volume seen in several streams into one entry.
        String client = ClientMetricsParser.clientOf(sample);
        String volume = volumeOf(sample);
        if (client != null && volume != null) {
          volumes.computeIfAbsent(client, c -> new HashSet<>()).add(volume);
        }
      }
    }
    // If either remote call threw, control never gets here, so the old snapshot and refreshedAt
    // stay and the next query tries again.
    clients = registered;
    clientStreams = streams;
    volumesByClient = volumes;
    refreshedAt = now;
  }

  /**
   * Returns the rest of the first qualifier with the volume prefix, e.g. "volume-uuid=abc" gives
   * "abc", or null when there is none.
   */
  private static String volumeOf(Metrics$ValueSample sample) {
    for (String qualifier : sample.getQualifierList()) {
      if (qualifier.startsWith(VOLUME_QUALIFIER_PREFIX)) {
        return qualifier.substring(VOLUME_QUALIFIER_PREFIX.length());
      }
    }
    return null;
  }
}
