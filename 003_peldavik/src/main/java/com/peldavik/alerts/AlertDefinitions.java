/*
 * Holds a fixed, ordered table of built-in alert definitions and hands each one to two registries
 * when registerAlerts is called. Each AlertRule entry pairs a metric path and tag keys with an
 * alert type, optional threshold parameters, user-facing texts, a default enabled flag and a
 * severity. registerAlerts walks the table in list order: it builds a ConfigurableAlert sensor
 * from the descriptive half of an entry, then registers a rule under the same key with the enabled
 * flag, a shared default delay, the parameters and the severity. The table is static and
 * immutable, so every call passes the same definitions again.
 */
package com.peldavik.alerts;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.monitoring.alerts.AlertRuleRegistry;
import com.peldavik.monitoring.alerts.AlertSeverity;
import com.peldavik.alert.AlertType;
import com.peldavik.alert.ConfigurableAlert;
import com.peldavik.alert.SensorRegistry;

import java.util.Collections;
import java.util.List;

/**
 * Built-in alert definitions. Each definition is registered as a sensor and
 * as an alert rule with its default enablement, parameters and severity.
 */
public class AlertDefinitions {

  /**
   * Tag key for the service a metric belongs to; the string matches the %(service-uuid)s
   * placeholder in many message templates. Most service, server, network and system entries pass
   * it as their only tag, including some whose templates contain no service placeholder at all,
   * such as system/health_degraded and system/catchup_overdue. Changing the string without
   * changing the templates would leave those placeholders unmatched by any tag key.
   */
  private static final String serviceUuidKey = "service-uuid";
  /**
   * Tag key for the device a metric belongs to; the string matches %(device-id)s in the device
   * templates. Apart from the device/ entries it is also the tag for db/low_on_disk_space and
   * service/is_initializing_volumes. Some entries, such as the two device/duplicate_device_*
   * rules, use %(device-id)s-free templates and tag by serviceUuidKey instead, so the template and
   * tag list of an entry must be read together when editing.
   */
  private static final String deviceIdKey = "device-id";
  /**
   * Tag key for the database name, used only by db/low_on_disk_space. That entry builds its
   * placeholder by concatenation, "%(" + dbKey + ")s", which yields "%(db)s", so the template and
   * the tag list share this single string and stay in step if the value is changed. Every other
   * template spells its placeholder as a literal, so they would not follow a renamed constant.
   */
  private static final String dbKey = "db";
  /**
   * Tag key for the client a metric belongs to; the string matches %(client-uuid)s. It is the tag
   * of each entry whose alert type starts with ANY_CLIENT_, namely the client/ entries and
   * network/client_closed_due_tcp_ping, and of no other entry.
   */
  private static final String clientUuidKey = "client-uuid";
  /**
   * Tag key for the host; the string matches %(hostname)s. It is passed as a tag only by the
   * kernel-log entries: four list it twice followed by serviceUuidKey, and
   * server/kernel_memory_corruption passes it alone. Many other templates still contain
   * %(hostname)s while tagging only by device, service or client key.
   */
  private static final String hostnameKey = "hostname";
  /**
   * Tag key for the volume a metric belongs to; the string matches %(volume-uuid)s. It is the tag
   * of the two volume/database_schema_* entries and of no others.
   */
  private static final String volumeUuidKey = "volume-uuid";

  /**
   * Arguments of each entry, in order: default enabled flag, severity, rule key, description,
   * remediation, message template, AlertType, an optional list of string parameters, metric path,
   * then the tag keys. Only client/has_connections_with_high_rtt is disabled by default.
   * Parameters are strings; templates refer to the first as %(0)s, so device/reaches_end_of_life
   * fills "20" into its texts. For system/catchup_overdue, 3 days × 24 h × 3600 s × 1000 ms =
   * 259200000, passed as "259200000". Guava's ImmutableList.of rejects null elements and keeps the
   * listed order, which is the registration order.
   */
  private static final List<AlertRule> alertRules = ImmutableList.of(
      new AlertRule(true, AlertSeverity.ERROR, "service/hardware_memory_errors",
          "Alert when kernel reports hardware memory errors (ECC).",
          "Please replace faulty DIMMs as soon as possible.",
          "The kernel on %(hostname)s reports ECC memory errors.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF,
          "/device/kernel/memory_error",
          hostnameKey, hostnameKey, serviceUuidKey),


      new AlertRule(true, AlertSeverity.ERROR, "service/oom_death",
          "Alert when kernel reports that it killed a service for exceeding memory limits.",
          "Please extend the memory limit for the cgroup of the service (via systemd MemoryLimit=)"
              + " or lower the service's heap and buffer limit.",
          "The kernel on %(hostname)s reports that it had to kill a service for exceeding memory limits (oom killer).",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF,
          "/kernel/oom_killed_java_error",
          hostnameKey, hostnameKey, serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "system/network_interface_flapping",
          "Alert when link down errors are found in the kernel log.",
          "Check kernel logs of the host %(hostname)s to identify the interface.",
          "The kernel on host %(hostname)s has reported link down errors.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF,
          "/kernel/link_down_error",
          hostnameKey, hostnameKey, serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "service/hardware_device_resets",
          "Alert when kernel reports hardware device resets.",
          "Please review kernel log for fault hardware and replace it.",
          "The kernel on %(hostname)s reports device resets.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF,
          "/device/kernel/device_reset",
          hostnameKey, hostnameKey, serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "device/reaches_end_of_life",
          "Alert when a device signals that less than %(0)s% of its expected life time is left.",
          "Please plan to replace the device in due time.",
          "The device %(device-id)s on %(hostname)s reports that it has less than %(0)s% life left. "
              + "While some devices may live beyond their expected lifetime, you should plan to replace it "
              + "in due time to not risk data loss due to a decreasing MTBF.",
          AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, Collections.singletonList("20"),
          "/device/smart/device_life_left",
          deviceIdKey),

      new AlertRule(true, AlertSeverity.WARNING, "device/lifetime_used",
          "Alert when a device signals that more than %(0)s% of its expected life time is used.",
          "Please plan to replace the device in due time.",
          "The device %(device-id)s on %(hostname)s reports that more than %(0)s% of its life time is used. "
              + "While some devices may live beyond their expected lifetime, you should plan to replace it "
              + "in due time to not risk data loss due to a decreasing MTBF.",
          AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("80"),
          "/device/smart/nvme_percentage_used",
          deviceIdKey),

      new AlertRule(true, AlertSeverity.WARNING, "device/nvme_io_timeout",
          "Alert when an NVMe device reports I/O timeouts.",
          "Replace the device if there are other indications that the device is defective. "
              + "Consult with the vendor if you need to update its firmware."
              + " Try changing the TRIM method from discard to periodic fstrim (Peldavik device setting).",
          "The device %(device-id)s on %(hostname)s reports NVMe I/O timeouts (see kernel log). "
              + "This affects performance and may lead to detecting the device as defective. "
              + "The drive may actually be defective, or the reason may be a kernel driver or firmware bug.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/device/kernel/nvme_io_timeout_warning",
          deviceIdKey),

      new AlertRule(true, AlertSeverity.WARNING, "device/emergency_full",
          "Alert when a device rejects write operations because it is too full.",
          "Make sure the Health Manager's rebalance policy is enabled and effective. If there is not enough capacity"
              + " within placement restrictions, add capacity or delete or move data.",
          "The device %(device-id)s on %(hostname)s rejects write operations because it is about to run out of capacity."
              + " This is done to protect data integrity, but may lead to errors in maintenance tasks and applications.",
          AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
          "/device/considered_full",
          deviceIdKey),

      new AlertRule(true, AlertSeverity.WARNING, "service/limited_by_memory",
          "Alert if a service's buffer memory limit throttles performance.",
          "Increase the service's buffer memory via MAX_BUFFER_<servicetype> and restart it.",
          "The service %(service-uuid)s on %(hostname)s is throttling performance "
              + "in order to not exceed its buffer memory limit.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/rpc_server/total_global_blocked_connections",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.INFO, "service/high_page_fault_rate",
          "Alert when service performance may be limited by available RAM.",
          "Increase the cgroup size (if any), or install more RAM.",
          "The service %(service-uuid)s on %(hostname)s reports a high page fault rate. "
              + "Its performance may be limited by available RAM.",
          AlertType.ANY_COUNTER_RATE_GREATER_VALUE_ALERT,
          Collections.singletonList("1000"),
          "/service/major_page_fault_count",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.INFO, "network/packet_reordering",
          "Alert when network observes packet reordering.",
          "Please check your network setup for sources of packet reordering, in particular any bonding configuration.",
          "The service %(service-uuid)s observes reordered packets. This may result in degraded performance.",
          AlertType.ANY_COUNTER_RATE_GREATER_VALUE_ALERT,
          Collections.singletonList("10"),
          "/network/tcp/reordered_packets",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "device/corrupted_data_received",
          "Alert on devices that received corrupted data for writing (invalid checksum).",
          "Check your network connections for transmission errors.",
          "Device %(device-id)s on %(hostname)s received corrupted data (invalid checksum).",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/osd/storage/wrong_crc_received",
          deviceIdKey),
      new AlertRule(true, AlertSeverity.INFO, "client/has_observed_ec_rmw_cycles",
          "Alert on clients that observe read-modify-write cycles for erasure coded writes.",
          "For optimal performance, use replication (instead of erasure coding) for this file type.",
          "Client %(client-uuid)s on %(hostname)s has observed read-modify-write cycles for erasure coded writes. "
              + "The application may show degraded performance.",
          AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/client/erasure_coding/rmw_on_coding_row",
          clientUuidKey),

      new AlertRule(false, AlertSeverity.INFO, "client/has_connections_with_high_rtt",
          "Alert on clients that observe a high Round Trip Time in TCP connection statistics.",
          "This can be a hint that your network has a high delay at some points.",
          "Client %(client-uuid)s on %(hostname)s has observed high Round Trip Times on TCP connections. "
              + "The client may show degraded performance.",
          AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/rpc_client/targets_with_high_rtt_count",
          clientUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "client/has_stuck_rpcs",
          "Alert on clients having pending RPC calls with a high number of retries.",
          "Check client status page and/or logfile to track down the root cause of the problem.",
          "Client %(client-uuid)s on %(hostname)s has stuck RPCs and possibly makes no progress.",
          AlertType.ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT,
          "/rpc/rpcs_stuck",
          clientUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "client/has_volume_name_conflicts",
          "Alert on multi-volume clients that have access to several tenants with duplicate volume names.",
          "Check the tenant configuration and consider using tenant level mounts or rename the volumes.",
          "Client %(client-uuid)s on %(hostname)s cannot mount all volumes it has access to due to name conflicts.",
          AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/client/volume_list/name_conflict",
          clientUuidKey),

      new AlertRule(true, AlertSeverity.INFO, "client/failed_to_upload_minidump",
          "Alert on clients that failed to upload crash dumps to Peldavik.",
          "Check firewall and routing on the host.",
          "Client %(client-uuid)s on %(hostname)s failed to upload minidumps to Peldavik.",
          AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/client/minidumps/upload_failed",
          clientUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "system/health_degraded",
          "Alert if system health is degraded.",
          "Check the System Health section of the dashboard for guidance on which devices and services to investigate.",
          "System health is degraded. This may be the reason for current or future service interruption.",
          AlertType.GLOBAL_GAUGE_VALUE_EQUALS_ALERT,
          Collections.singletonList("2"), "/health_manager/system_health",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "system/catchup_overdue",
          "Alert when a device catch-up has not been successful for a while.",
          "Make sure the Health Manager's device catch-up policy is enabled. "
              + "Make sure catch-up tasks finish successfully. "
              + "Review the log of the primary Registry for frequent service unavailability.",
          "There are devices that could not be handled by a catch-up task for a longer period of time.",
          AlertType.GLOBAL_GAUGE_VALUE_GREATER_VALUE_ALERT,
          // three days in milliseconds
          Collections.singletonList(
              Long.toString(259200000L)),
          // This not normalized but absolute! Not a rate!
          "/health_manager/catchup_longest_due",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.INFO, "network/service_closed_due_tcp_ping",
          "Alert when a service closes TCP connections that fail to transmit data.",
          "There were TCP connections that were neither transmitting data nor raising"
              + " any error. Unless it happens only in context of service restarts,"
              + " this indicates problems with the TCP or network stack and a full"
              + " network test is strongly recommended. Please refer to section"
              + " 'Troubleshooting Network Problems' in the Knowledge Base of the"
              + " Peldavik documentation for suggestions on how to proceed.",
          "The service %(service-uuid)s on %(hostname)s closed TCP connections that were no longer able to transmit data.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/rpc_client/close_connected_due_to_missing_keep_alive",
          serviceUuidKey),

      new AlertRule(true, AlertSeverity.INFO, "network/client_closed_due_tcp_ping",
          "Alert when a client closes TCP connections that fail to transmit data.",
          "There were TCP connections that were neither transmitting data nor raising"
              + " any error. Unless it happens only in context of service restarts,"
              + " this indicates problems with the TCP or network stack and a full"
              + " network test is strongly recommended. Please refer to section"
              + " 'Troubleshooting Network Problems' in the Knowledge Base of the"
              + " Peldavik documentation for suggestions on how to proceed.",
          "The client %(client-uuid)s on %(hostname)s closed TCP connections that were no longer able to transmit data.",
          AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
          "/rpc_client/close_due_to_missing_keep_alive",
          clientUuidKey),

        new AlertRule(true, AlertSeverity.ERROR, "server/ntp_clock_not_synchronized",
            "Alert if either chrony nor ntpd signals unsynchronized system clock.",
            "Check synchronization status of your ntp client ('ntpstat'/'chronyc tracking'). Wait for initial synchronization, check network, NTP source or clock hardware.",
            "NTP daemon (chronyd or ntpd) on host %(hostname)s signals unsynchronized system clock.",
            AlertType.ANY_GAUGE_VALUE_EQUALS_ALERT, Collections.singletonList("1"),
            "/server/ntp/status",
            serviceUuidKey),

        new AlertRule(true, AlertSeverity.ERROR, "server/ntp_clock_inaccurate",
            "Alert if either chrony nor ntpd signals system clock exceeds 50 ms difference",
            "Check synchronization status of your ntp client ('ntpstat'/'chronyc tracking'). Wait for initial synchronization, check network, NTP source or clock hardware.",
            "NTP daemon (chronyd or ntpd) on host %(hostname)s signals system clock difference over 50 ms",
            AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("50"),
            "/server/ntp/time_diff",
            serviceUuidKey),

        new AlertRule(true, AlertSeverity.ERROR, "server/clocks_ouf_of_sync",
            "Alert if a service observes indications for out-of-sync clocks",
            "Retrieve the sender of the message from the service's log and verify the"
                + " clocks of sender and receiver. Shut down all services on hosts that"
                + " are potentially affected until clocks are in sync again.",
            "The service %(service-uuid)s on %(hostname)s observes messages with"
                + " timestamps from the future. Unsynchronized clocks may lead to data corruption.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/flease/timestamp_from_the_future",
            serviceUuidKey),

        new AlertRule(true, AlertSeverity.ERROR, "server/clock_not_monotonic",
            "Alert if service observes that the clock on host is going backwards",
            "Shutdown all services on the host, and restart only after the clock is in sync again.",
            "The service %(service-uuid)s on %(hostname)s observes that the host's clock is going backwards."
                + " Unsynchronized clocks may lead to data corruption.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/timer/clock_not_monotonic",
            serviceUuidKey),

        new AlertRule(true, AlertSeverity.WARNING, "system/policy_rule_ignored_due_to_licensing",
          "Alert on policy rules that are ignored due to use of unlicensed features",
          "Check your policy rules for use of unlicensed features.",
          "A policy rule has been ignored because it configures an unlicensed feature.",
          AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
            "/policy_engine/policy_rule_not_licensed",
            serviceUuidKey),

      new AlertRule(true, AlertSeverity.WARNING, "service/no_service_authentication_configured",
          "Alert on services that have no service authentication configured",
          "Configure trusted service networks in the Configuration tab, or set up certificates. Then restart this service.",
          "The service %(service-uuid)s on %(hostname)s does not perform service authentication. This"
              + " enables unauthorized access to data and may lead to unexpected behavior "
              + " in multi-tenant environments.",
          AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
          "/service/no_service_authentication_configured",
          serviceUuidKey),
        new AlertRule(true, AlertSeverity.WARNING, "db/low_on_disk_space",
          "Alert on databases that may run out of disk space",
          "Consider replacing your metadata devices with devices with more capacity, or add more metadata devices",
          "The database %(" + dbKey + ")s on device %(device-id)s couldn't reclaim"
            + " as much storage space by deleting obsolete database checkpoints as it"
            + " would like to. "
            + " If metadata grows further, or metadata placement on devices becomes"
            + " imbalanced "
            + " this may lead to full metadata devices and availability problems.",
          AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/db/retention/low_disk_space_conditions",
          deviceIdKey, dbKey),
        new AlertRule(true, AlertSeverity.WARNING, "device/device_group_too_full",
          "Alert on data device groups that are running out of free capacity",
          "Add capacity to the data device group, delete data, or run cleanup tasks on devices.",
          "The device group of data devices with tags %(tags)s is close to getting full,"
            + " or not having enough capacity for regenerating redundancy should a "
            + "device fail. If not handled, the affected volumes may not be "
            + "writeable anymore, or there is not enough free space to regenerate "
            + "redundancy for a device becoming defective.",
          AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/health/device_group_too_full_free_percentage",
          "tags"),
      new AlertRule(true, AlertSeverity.WARNING, "client/updatedb_access",
            "Alert when an updatedb/mlocate indexes a Peldavik file system",
            "Add 'fuse.peldavik' to /etc/updatedb.conf to the filesystems to skip (PRUNEFS). This is done automatically when"
                + " installing the peldavik-client package, but isn't effective yet on your system, maybe due to installation order.",
            "The client %(client-uuid)s on %(hostname)s is seeing accesses by"
                + " updatedb. Indexing of Peldavik file systems is likely not"
                + " intended and may degrade performance for other applications.",
            AlertType.ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT, "/client/access_by_updatedb",
            clientUuidKey),
        new AlertRule(true, AlertSeverity.WARNING, "service/setlock_queue_limit_hit",
            "Alert when there were many concurrent locks per file, and the client resorts to polling",
            "Talk to Peldavik Support.",
            "An application is competing for locks for specific files from many"
                + " clients concurrently. This causes a queue overflow in Data Services"
                + " that will affect locking performance as clients will switch to polling.",
            AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/data/file_lock_manager/set_lock_queue_full",
            serviceUuidKey),
        new AlertRule(true, AlertSeverity.WARNING, "server/kernel_memory_corruption",
            "Alert when the kernel log indicates corruption of kernel memory",
            "Reboot the machine, and try to find a stable kernel.",
            "The kernel on %(hostname)s signals memory corruption (Bad RIP value). The source may be a " +
                "hardware problem or a bug in the kernel or device drivers. Start by verifying that " +
                "your hardware is supported by your drivers, and update device drivers or the kernel " +
                "to a recent version. Contact your hardware vendor.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/kernel/corrupted_stack_error",
            hostnameKey),
        new AlertRule(true, AlertSeverity.WARNING, "volume/database_schema_outdated",
            "Alert if a volume's persistent database schema should be updated",
            "Update the database schema with qmgmt database regenerate"
                + " UPDATE_SCHEMA.",
            "The volume %(volume-uuid)s stores its metadata in a database with an old schema. "
                + "Some features of the currently installed version might not be available "
                + "because of that. Updating the database schema can be "
                + "done via 'qmgmt database regenerate UPDATE_SCHEMA'. Please be aware that "
                + "updating the database schema will render the volume inaccessible until the "
                + "schema update has been completed. This will be transparent to running "
                + "applications if the file IO policy is retry-forever.",
            AlertType.ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT, "/mrc/volume/metadata_data_layout/version_difference",
            volumeUuidKey),
        new AlertRule(true, AlertSeverity.ERROR, "volume/database_schema_unsupported",
            "Alert if a volume's persistent database schema is no longer supported",
            "Update the database schema with qmgmt database regenerate"
                + " UPDATE_SCHEMA. This may need a downgrade of Registry and Metadata services.",
            "The volume %(volume-uuid)s stores its metadata in a database with an old schema, and should "
                + "have been updated to the current schema already. Support for this database "
                + "schema will be  removed without further notice, and the volume will become unreadable.",
            AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT,
            Collections.singletonList("6"),  "/mrc/volume/metadata_data_layout_version",
            volumeUuidKey),

        new AlertRule(true, AlertSeverity.ERROR,
            "service/found_device_from_foreign_cluster",
            "Alert when a device from a foreign Peldavik cluster is found "
                + "locally by a service.",
            "If the machine should be part of the cluster, look in "
                + "the service log for more information about the device, and remove it "
                + "from the machine, or wipe and reformat it. It may also be the case "
                + "that the machine is part of a different cluster and is talking to the "
                + "wrong registry. In this case, fix its registry configuration in host.cfg "
                + "and restart all services on the machine.",
            "The service %(service-uuid)s on %(hostname)s found "
                + "a local Peldavik device that belongs to a different cluster.",
            AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
            "/device_manager/device_from_foreign_cluster_found",
            serviceUuidKey),
        new AlertRule(true, AlertSeverity.ERROR,
            "device/duplicate_device_by_filesystem",
            "Alert when a new Peldavik device can't get a device id assigned, because there is already "
                + "a similar registered device that has a device id.",
            "Check the service's log for more details. "
                + "Carefully inspect the devices, drain one or regenerate one if both already have data on them and reformat one. "
                + "You then may need restart services on the machine to clear the alert.",
            "Service %(service-uuid)s on %(hostname)s failed to assign a device id to a new Peldavik device, "
                + "because there is already a registered device with the same filesystem uuid."
                + " Typically this happens on double mounts with redundant SAS connections,"
                + " or VM test environments with cloned preformatted devices.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
            "/device/duplicate_filesystem_uuid",
            serviceUuidKey),

        new AlertRule(true, AlertSeverity.ERROR,
            "device/duplicate_device_by_device_id",
            "Alert when two distinct devices seem to have the same Peldavik"
                + " device id.",
            "Check the service's log for more details. "
                + "Carefully inspect the devices, drain one or regenerate one if both already have data on them and reformat one. "
                + "You then may need restart services on the machine to clear the alert.",
            "Service %(service-uuid)s on %(hostname)s failed to register a device, because there is already "
                + "a registered device with the same filesystem uuid.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
            "/registry/duplicate_device_id",
            serviceUuidKey),
        new AlertRule(true, AlertSeverity.INFO,
            "service/is_initializing_volumes",
            "Alert when a metadata service is still starting up and initializing volumes.",
            "Depending on the volume count, this can take several minutes. "
                + "Do not restart other metadata services until initalization is finished.",
            "The metadata service %(service-uuid)s device %(device-id)s on %(hostname)s is "
                + " starting up and initializing volumes. Some volumes may not have a primary yet.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ALERT, Collections.singletonList("0"),
            "/metadata/volumes_to_initialize",
            deviceIdKey),
        new AlertRule(true, AlertSeverity.WARNING,
            "device/ext4_fs_error",
            "Alert when kernel reports ext4 file system errors.",
            "Unmount and run fsck.ext4 on the device or regenerate it.",
            "The kernel on %(hostname)s reports ext4 file system errors for device %(device-id)s.",
            AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/device/kernel/ext4_fs_error_count",
            deviceIdKey),
        new AlertRule(true, AlertSeverity.INFO,
            "/device/nvme_thermal_throttle",
            "Alert when a NVMe is getting throttled by its thermal management.",
            "This may be inevitable on high sustained load, or indicating a problem "
                + "with cooling in the server chassis.",
            "The device %(device-id)s on %(hostname)s reports that it has been "
                + "throttled by thermal management. This may affect performace.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
                "/device/smart/nvme_thermal_transition_count_T2",
                deviceIdKey)
  );

  /**
   * Registers every entry of alertRules with both registries, strictly in list order and one entry
   * at a time. For each entry the sensor is registered before its rule, so the two are added as a
   * pair before the next entry starts. The declared ErrorResponseException propagates straight out
   * of the loop: when a call throws, the remaining entries are skipped, earlier entries have
   * already been handed to both registries, and if registerRule was the failing call, that entry's
   * sensor was passed without its rule. Calling the method twice hands the same keys to the
   * registries again; how duplicates are handled is up to them.
   */
  public static void registerAlerts(SensorRegistry sensorRegistry, AlertRuleRegistry ruleRegistry)
      throws ErrorResponseException {
    // Iterates the immutable static list, so the order and count of registrations are fixed by the
    // list literal above and cannot change at run time.
    for (AlertRule rule : alertRules) {
      // The sensor takes its configuration from the same sensorRegistry it is registered with,
      // plus the key, the three texts, the alert type, the metric path and the tag keys. It
      // receives neither the parameters, the severity nor the enabled flag; those go only to the
      // rule registry below. The sensor and the rule are linked solely by rule.key, so the key
      // must stay unique across the table for each rule to pair with one sensor.
      sensorRegistry.registerSensor(new ConfigurableAlert(sensorRegistry.getConfig(),
          rule.key,
          rule.description, rule.remediation, rule.messageTemplate, rule.alertType,
          rule.metricPath, rule.tags));
      // Every rule gets the same alert-after delay, read once per entry from
      // AlertRuleRegistry.defaultAlertAfter via getInS(); the table has no per-entry delay. The
      // key is passed for both of the next two arguments. A null parameters field is replaced by
      // an empty list, so this call never passes null; for example, an entry built without a list,
      // such as service/oom_death, gets an empty list if its field is null, while
      // device/lifetime_used passes the one-element list ["80"] unchanged.
      ruleRegistry.registerRule(rule.enabled, AlertRuleRegistry.defaultAlertAfter.getInS(),
          rule.key, rule.key,
          rule.parameters == null ? Collections.emptyList() : rule.parameters,
          rule.severity);
    }
  }
}
