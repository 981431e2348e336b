/*
 * Streams the entities and resources that are over quota. refreshQuotas hands a null update to the
 * QuotaEnforcementResponder. That responder rebuilds each message in full through buildResponse,
 * from the QuotaEntitySource given at construction. Going inactive closes every subscription.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.QUOTA$StreamOutOfQuotaEntitiesResponse;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

public class QuotaEnforcementStream implements DatabaseListener, QuotaListener {
  private final CredentialNotifier stream;
  /**
   * Queried afresh on each buildResponse; nothing here caches its results.
   */
  private final QuotaEntitySource enforcer;
  private final CredentialResponseStream responder;

  public QuotaEnforcementStream(
      QuotaPoolDatabase registryDatabase,
      ExecutorService threadPool,
      QuotaEntitySource enforcer) {
    this.stream = new CredentialNotifier("quota-enforcement", threadPool);
    this.enforcer = enforcer;
    this.responder =
        new QuotaEnforcementResponder(
            this, QUOTA$StreamOutOfQuotaEntitiesResponse.getDefaultInstance());
  }

  public void subscribe(String streamUuid, RpcCall call) {
    this.stream.subscribe(streamUuid, call, responder, null);
  }

  @Override
  public void refreshQuotas() {
    // No change details are passed along; subscribers get the whole current set each time.
    responder.publishUpdate(this.stream, null);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      this.stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return this.stream;
  }

  @SuppressWarnings("unchecked")
  QUOTA$StreamOutOfQuotaEntitiesResponse buildResponse() {
    // Both collections go into the same entitiesByResource field, entities first and then
    // resources. With two over-quota entities and one resource, the response holds three entries
    // in that order.
    return QUOTA$StreamOutOfQuotaEntitiesResponse.newBuilder()
        .addAllEntitiesByResource(enforcer.getOutOfQuotaEntities())
        .addAllEntitiesByResource(enforcer.getOutOfQuotaResources())
        .build();
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
