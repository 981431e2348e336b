/*
 * Distributes the system configuration in two ways: to remote subscribers through a
 * CredentialNotifier stream, and to in-process ConfigSubscriber objects registered with
 * addSubscriber. refreshSystemConfig publishes a null update through the SystemConfigResponder.
 * handleMessage forwards a received configuration to every local subscriber. onActiveChanged
 * initializes each local subscriber that is not yet initialized, using the database set by
 * setDatabase. buildResponse copies only part of the configuration into what remote subscribers
 * get.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.google.protobuf.Message;
import com.peldavik.common.stream.ConfigSubscriber;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.rpc.RpcCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Pushes system configuration to subscribers. */
public class SystemConfigStream implements DatabaseListener, SystemConfigListener {
  private final CredentialNotifier stream;
  /**
   * A plain list kept in registration order; notifySubscribers and publishToSubscribers both walk
   * it in that order.
   */
  private final List<ConfigSubscriber> subscribers;
  private final CredentialResponseStream responder;

  ConfigTableSource database;

  public SystemConfigStream(ExecutorService executor) {
    this.stream = new CredentialNotifier("system config", executor);
    this.subscribers = new ArrayList<ConfigSubscriber>();
    this.responder =
        new SystemConfigResponder(
            this, CONFIGURATION$StreamSystemConfigurationResponse.getDefaultInstance());
  }

  public void setDatabase(ConfigTableSource database) {
    this.database = database;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  @Override
  public void addSubscriber(ConfigSubscriber subscriber) {
    subscribers.add(subscriber);
  }

  public void notifySubscribers(GLOBALCONFIGURATION$SystemConfiguration systemConfiguration) {
    for (ConfigSubscriber subscriber : subscribers) {
      subscriber.update(systemConfiguration);
    }
  }

  @Override
  public void refreshSystemConfig() {
    // setDatabase must come first; this check fires only when assertions are enabled.
    assert database != null : "Must set systemConfigurationDatabase before.";
    responder.publishUpdate(stream, null);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
    // Runs on every activity change, whether active or not, after any streams have been closed.
    try {
      publishToSubscribers();
    } catch (ErrorResponseException e) {
      // Aborted read transactions stay silent. Other failures are logged as warnings, and the
      // subscribers that were not reached stay uninitialized.
      if (!ReadTransaction.isAborted(e)) {
        Logging.logMessage(
            Logging.LEVEL_WARN,
            this,
            "Failed to publish initial system configuration to local subscribers. Service might be working with an out-of-date one and require a restart. Reason: %s",
            e);
      }
    }
  }

  public StreamRegistry getStream() {
    return this.stream;
  }

  private void publishToSubscribers() throws ErrorResponseException {
    // Read lazily and at most once per call. With three subscribers of which two are
    // uninitialized, the database is read once and both get the same configuration; if none are
    // uninitialized, it is not read at all.
    GLOBALCONFIGURATION$SystemConfiguration systemConfiguration = null;
    for (ConfigSubscriber subscriber : subscribers) {
      if (!subscriber.isInitialized()) {
        if (systemConfiguration == null) {
          // If database is unset, this throws NullPointerException. Any exception here ends the
          // loop, so subscribers later in the list stay uninitialized.
          systemConfiguration = database.getSystemConfiguration();
        }
        subscriber.initialize(systemConfiguration);
      }
    }
  }

  static CONFIGURATION$StreamSystemConfigurationResponse buildResponse(
      GLOBALCONFIGURATION$SystemConfiguration systemConfiguration) {
    // Only the policy engine, trusted service network, S3 proxy and DNS server settings are
    // copied. Every other field, including the rest of the network config, is left out of the
    // streamed response.
    GLOBALCONFIGURATION$SystemConfiguration$Builder configuration =
        GLOBALCONFIGURATION$SystemConfiguration.newBuilder()
            .setPolicyEngineConfig(systemConfiguration.getPolicyEngineConfig())
            .setNetwork(
                GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig.newBuilder()
                    .addAllTrustedServiceNetworks(
                        systemConfiguration.getNetwork().getTrustedServiceNetworksList()))
            .setS3Proxy(systemConfiguration.getS3Proxy())
            .setDnsServerConfig(systemConfiguration.getDnsServerConfig());

    return CONFIGURATION$StreamSystemConfigurationResponse.newBuilder()
        .setSystemConfiguration(configuration)
        .build();
  }

  @Override
  public void handleMessage(Message message) {
    // The message must be a SystemConfiguration; any other type throws ClassCastException before
    // any subscriber is called.
    notifySubscribers((GLOBALCONFIGURATION$SystemConfiguration) message);
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
