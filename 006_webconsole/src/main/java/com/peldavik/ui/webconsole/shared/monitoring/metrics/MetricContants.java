/*
 * Maps monitoring metric paths to typed enum constants, grouped by what they describe:
 * dashboard-wide aggregates, single devices, service hosts, services, clients, volumes and
 * tenants. It also holds metadata operation names and the prefixes used in key-value qualifiers.
 * Most of the metric enums build a static path-to-constant map once, when the enum class
 * initializes, so their fromString is a single hash lookup that returns null for null or unknown
 * paths. OperationIdentifier instead scans its constants, and DeviceMetricSingleCall has no
 * reverse lookup. isRegistryDatabase classifies a database name by prefix against the two registry
 * identifiers.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class MetricContants {

  // strings used in key-values of metrics or dimensions
  public static final String DEVICE_ID_KEY = "device-id=";
  /**
   * Each key already ends in '=', so appending a value gives a complete pair; for example
   * HOSTNAME_KEY + "node1" is "hostname=node1", and no further separator is needed.
   */
  public static final String HOSTNAME_KEY = "hostname=";
  public static final String SERVICE_KEY = "service-uuid=";
  public static final String CLIENT_KEY = "client-uuid=";
  public static final String VOLUME_KEY = "volume-uuid=";
  public static final String TENANT_KEY = "tenant-uuid=";
  public static final String DB_KEY = "db=";
  public static final String OP_KEY = "op=";

  /**
   * Cluster-wide metric paths under three roots: /timeseries/aggregated for aggregated series,
   * /device for capacity, usage and change-rate totals split by HDD, SSD and metadata, and /global
   * for client, query and copyworker activity.
   */
  public enum DashboardMetric {
    DISK_THROUGHPUT_READ("/timeseries/aggregated/osd/storage/data_read"),
    DISK_THROUGHPUT_WRITE("/timeseries/aggregated/osd/storage/data_written"),
    IOPS_READ("/timeseries/aggregated/osd/storage/read_operations"),
    IOPS_WRITE("/timeseries/aggregated/osd/storage/write_operations"),
    DATA_DEVICE_HDD_CAPACITY("/device/total_capacity_data_hdd"),
    DATA_DEVICE_SSD_CAPACITY("/device/total_capacity_data_ssd"),
    DATA_DEVICE_HDD_USAGE("/device/total_usage_data_hdd"),
    DATA_DEVICE_SSD_USAGE("/device/total_usage_data_ssd"),
    DATA_DEVICE_HDD_USAGE_CHANGE_RATE("/device/total_usage_data_hdd_rate"),
    DATA_DEVICE_SSD_USAGE_CHANGE_RATE("/device/total_usage_data_ssd_rate"),
    METADATA_DEVICE_CAPACITY("/device/total_capacity_metadata"),
    METADATA_DEVICE_USAGE("/device/total_usage_metadata"),
    METADATA_DEVICE_USAGE_CHANGE_RATE("/device/total_usage_metadata_rate"),
    BUSY_TIME_SSD("/timeseries/aggregated/osd/storage/busy_time_ssd"),
    BUSY_TIME_HDD("/timeseries/aggregated/osd/storage/busy_time_hdd"),
    DB_LOOKUPS("/timeseries/aggregated/db/lookups_from_memory"),
    DB_TRANSACTION_COMMIT("/timeseries/aggregated/db/transaction_commit"),
    DB_TRANSACTION_RETRIES("/timeseries/aggregated/metadata/transaction_collisions"),
    CHECKPOINT_THROUGHPUT("/timeseries/aggregated/db/storage/checkpoint_bytes_written"),
    CHECKPOINT_FETCHING_THROUGHPUT("/timeseries/aggregated/db/storage/fetched_checkpoint_written"),
    LOG_FETCHING_THROUGHPUT("/timeseries/aggregated/db/replication/state_fetcher_entries_processed"),
    TOTAL_LATEST_CHECKPOINT_SIZE("/timeseries/aggregated/db/checkpoint/current_checkpoint_size"),
    PAGE_FAULT_THROUGHPUT("/timeseries/aggregated/service/major_page_fault_count"),
    METADATA_OPERATIONS("/timeseries/aggregated/ops/metadata/operations_total"),
    TOP_IOPS("/global/client/top_iops"),
    TOP_THROUGHPUTS("/global/client/top_throughput"),
    TOP_CREATES("/global/client/top_creates"),
    TOP_OPENS("/global/client/top_opens"),
    TOP_DELETES("/global/client/top_deletes"),
    TOP_STATS("/global/client/top_stats"),
    TOP_READDIRS("/global/client/top_readdir"),
    TOP_QUERIES("/global/query/activity"),
    TOP_COPYWORKER("/global/copyworker/activity"),
    SYSTEM_THROUGHPUT("/timeseries/aggregated/osd/storage/system_throughput");

    /**
     * Keyed by the exact path string. If two constants ever shared a path, put would keep only the
     * later one in declaration order.
     */
    public static final Map<String, DashboardMetric> METRICS_MAP = new HashMap<>();
    static {
      // The map is filled in a static block rather than in the constructor because an enum's
      // static fields are still null while its constants are being constructed; touching
      // METRICS_MAP from the constructor would throw a NullPointerException.
      for (DashboardMetric metric : DashboardMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    DashboardMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    /**
     * The lookup is exact and case-sensitive: "/device/total_capacity_data_ssd" gives
     * DATA_DEVICE_SSD_CAPACITY, while a trailing slash, different case or null gives null.
     */
    public static DashboardMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  };

  /**
   * Per-device counterparts of some dashboard series. DATA_READ uses
   * /timeseries/osd/storage/data_read while the dashboard uses the /timeseries/aggregated/ form,
   * so each path resolves in only one of the two enums.
   */
  public enum DeviceMetric {
    DATA_READ_SCRUB("/timeseries/osd/storage/data_read_scrub"),
    DATA_READ("/timeseries/osd/storage/data_read"),
    DATA_WRITE("/timeseries/osd/storage/data_written"),
    OBJECT_LOADER_WRITE("/timeseries/data/object_loader/total_bytes_written"),
    WRITE_OPERATIONS("/timeseries/osd/storage/write_operations"),
    READ_OPERATIONS("/timeseries/osd/storage/read_operations"),
    DELETE_OPERATIONS("/timeseries/data/storage/delete_operations"),
    LATENCY_4KWRITE_OPERATIONS("/osd/storage/4k_write_latency_delta"),
    LATENCY_4KREAD_OPERATIONS("/osd/storage/4k_read_latency_delta"),
    BUSY_TIME("/timeseries/osd/storage/busy_time"),
    CURRENT_LOG_SIZE("/db/storage/current_log_size"),
    TOTAL_CHECKPOINT_SIZE("/db/checkpoint/total_checkpoints_size"),
    CURRENT_CHECKPOINT_SIZE("/db/checkpoint/current_checkpoint_size"),
    CHECKPOINT_COUNT("/db/checkpoint/checkpoint_count"),
    CHECKPOINT_BYTES_WRITTEN_RATE("/device/checkpoint_bytes_written_rate"),
    LOG_BATCHES_WRITTEN_RATE("/db/storage/log_batches_written_rate"),
    LOG_BYTES_WRITTEN_RATE("/db/storage/log_bytes_written_rate");

    public static final Map<String, DeviceMetric> METRICS_MAP = new HashMap<>();
    static {
      // Filled in a static block for the same initialization-order reason as in DashboardMetric.
      for (DeviceMetric metric : DeviceMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    DeviceMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    /**
     * Returns null for paths that belong to other enums too, such as a DashboardMetric path.
     */
    public static DeviceMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  }

  /**
   * Unlike the other metric enums, this one has no path map or fromString. To turn a path back
   * into a constant, scan values() and compare getValue().
   */
  public enum DeviceMetricSingleCall {
    USAGE_RATE("/device/usage_rate"),
    UNFORMATTED_DEVICES("/device/cluster_unformatted_devices");

    private final String name;

    DeviceMetricSingleCall(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

  }

  /**
   * Host-level facts under /services/server, including four IPMI failure paths.
   */
  public enum ServiceHostMetric {
    NUM_CORES("/services/server/num_cores"),
    OS_NAME("/services/server/os_name"),
    NUM_THREADS_PER_CORE("/services/server/num_threads_per_core"),
    NUM_SOCKETS("/services/server/num_sockets"),
    MEMORY_TOTAL("/services/server/memory_total"),
    MEMORY_SWAP_TOTAL("/services/server/memory_swap_total"),
    JAVA_VERSION("/services/server/java_version"),
    IPMI_FAN_FAILURE("/services/server/ipmi/failure_fan"),
    IPMI_TEMPERATURE_FAILURE("/services/server/ipmi/failure_temperature"),
    IPMI_VOLTAGE_FAILURE("/services/server/ipmi/failure_voltage"),
    IPMI_CHASSIS_FAILURE("/services/server/ipmi/failure_chassis");

    public static final Map<String, ServiceHostMetric> METRICS_MAP = new HashMap<>();
    static {
      for (ServiceHostMetric metric : ServiceHostMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    ServiceHostMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    /**
     * Returns null for null or unlisted paths.
     */
    public static ServiceHostMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  }

  /**
   * The paths come from several roots, such as /services/service, /jvm, /db and /memory.
   * CURRENT_CHECKPOINT_SIZE repeats the DeviceMetric path exactly, so that string resolves in both
   * enums, and the caller decides which enum to ask.
   */
  public enum ServiceMetric {
    RELEASE_VERSION("/services/service/release_version"),
    AVAILABLE_VERSION("/services/service/available_version"),
    INSTALLED_VERSION("/services/service/installed_version"),
    METADATA_OPERATIONS("/aggregated/service/metadata/operations_total_rate"),
    CLIENT_VERSION("/client/version"),
    HEAP_MEMORY_MAX("/jvm/memory/heap_max"),
    DIRECT_MEMORY_MAX("/jvm/memory/direct_max"),
    CURRENT_CHECKPOINT_SIZE("/db/checkpoint/current_checkpoint_size"),
    CGROUP_MEMORY_LIMIT("/memory/cgroup_limit"),
    USER_CPU_USAGE("/service/user_cpu_time_rate"),
    SYSTEM_CPU_USAGE("/service/system_cpu_time_rate");

    public static final Map<String, ServiceMetric> METRICS_MAP = new HashMap<>();
    static {
      for (ServiceMetric metric : ServiceMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    ServiceMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    /**
     * Returns null for null or unlisted paths.
     */
    public static ServiceMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  }

  /**
   * Per-client metric paths under /client. Several are per-client forms of the /global/client top
   * lists in DashboardMetric.
   */
  public enum ClientMetric {
    CLIENT_RUNNING_SINCE_LOCAL_TIMESTAMP_MS("/client/running_since_local_timestamp_millis"),
    CLIENT_TOP_CREATES("/client/top_creates"),
    CLIENT_TOP_OPENS("/client/top_opens"),
    CLIENT_TOP_DELETES("/client/top_deletes"),
    CLIENT_TOP_STATS("/client/top_stats"),
    CLIENT_TOP_READDIRS("/client/top_readdir"),
    CLIENT_TOP_IOPS("/client/top_iops"),
    CLIENT_TOP_THROUGHPUT("/client/top_throughput");

    public static final Map<String, ClientMetric> METRICS_MAP = new HashMap<>();
    static {
      for (ClientMetric metric : ClientMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    ClientMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    public static ClientMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }

    /**
     * Builds a new list from the map's keys on each call, so callers may modify it without
     * affecting the map. The order follows HashMap iteration, not declaration order.
     */
    public static List<String> getMetricNames() {
      return new ArrayList<>(METRICS_MAP.keySet());
    }

  }

  /**
   * Has a single constant, so its map holds exactly one entry.
   */
  public enum VolumeMetric {
    METADATA_OPERATIONS("/aggregated/volume/metadata/operations_total_rate");

    public static final Map<String, VolumeMetric> METRICS_MAP = new HashMap<>();
    static {
      for (VolumeMetric metric : VolumeMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    VolumeMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    public static VolumeMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  }

  /**
   * Has a single constant, so its map holds exactly one entry.
   */
  public enum TenantMetric {
    METADATA_OPERATIONS("/aggregated/tenant/metadata/operations_total_rate");

    public static final Map<String, TenantMetric> METRICS_MAP = new HashMap<>();
    static {
      for (TenantMetric metric : TenantMetric.values()) {
        METRICS_MAP.put(metric.getValue(), metric);
      }
    }
    private final String name;

    TenantMetric(String str) {
      this.name = str;
    }

    public String getValue() {
      return this.name;
    }

    public static TenantMetric fromString(@Nullable String metricName) {
      return metricName == null ? null : METRICS_MAP.get(metricName);
    }
  }

  /**
   * The constant names differ from their strings: DELETE is matched by "unlink" and STAT by
   * "getattr". Look them up by value with fromString, not with valueOf.
   */
  public enum OperationIdentifier {
    CREATE_OPEN("open"),
    CREATEDIR("mkdir"),
    RENAME("rename"),
    DELETE("unlink"),
    STAT("getattr"),
    CHMOD_SETTIME("setattr"),
    READDIR("readdir"),
    RESOLVE_NAME("lookup"),
    OTHER("other");

    private String value;
    OperationIdentifier(String value) {
      this.value = value;
    }

    public String getValue() {
      return this.value;
    }

    /**
     * Linear scan over the nine constants using exact equals. "unlink" gives DELETE, while
     * "delete" or null gives null. OTHER is returned only for the literal "other"; it is not a
     * fallback.
     */
    public static @Nullable OperationIdentifier fromString(@Nullable String opName) {
      if (opName == null) {
        return null;
      }
      for (OperationIdentifier op : OperationIdentifier.values()) {
        if (op.getValue().equals(opName)) {
          return op;
        }
      }
      return null;
    }
  }

  /**
   * The two prefixes that mark a registry database name; isRegistryDatabase accepts either.
   */
  public static final String DIRDB_IDENTIFIER_OLD = "dirdb";
  public static final String DIRDB_IDENTIFIER_NEW = "registry-db";

  /**
   * Null or empty input gives false; otherwise this is a prefix test. So "dirdb", "dirdb-2" and
   * "registry-db.1" give true, and "my-dirdb" gives false.
   */
  public static boolean isRegistryDatabase(String db) {
    return !Strings.isNullOrEmpty(db) && (db.startsWith(DIRDB_IDENTIFIER_OLD)
        || db.startsWith(DIRDB_IDENTIFIER_NEW));
  }

}
