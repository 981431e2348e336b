/*
 * Streams tenant configurations. onTenantChanged publishes the changed tenant's UUID as the
 * update, and TenantResponder resolves it against the TenantManager set by setDatabase. Going
 * inactive closes every subscription.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.TENANT$StreamTenantEventsResponse;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.TenantListener;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

public class TenantStream implements TenantListener, DatabaseListener {
  private final CredentialNotifier stream;
  private final CredentialResponseStream responder;

  /**
   * Package-private so TenantResponder can read it; it must be set before any response is built.
   */
  TenantManager database;

  public TenantStream(ExecutorService executor) {
    this.stream = new CredentialNotifier("tenants", executor);
    this.responder =
        new TenantResponder(
            this, TENANT$StreamTenantEventsResponse.getDefaultInstance());
  }

  public void setDatabase(TenantManager systemConfigurationDatabase) {
    this.database = systemConfigurationDatabase;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  @Override
  public void onTenantChanged(String tenantUuid) {
    // The UUID alone is the update object; the tenant itself is looked up when the responder
    // builds the message.
    responder.publishUpdate(stream, tenantUuid);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return stream;
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
