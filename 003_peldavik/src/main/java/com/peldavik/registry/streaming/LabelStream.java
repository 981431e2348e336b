/*
 * Streams the full label list to subscribers. onRefresh hands a null update to the LabelResponder,
 * which rebuilds the whole list through buildResponse from the LabelSource set by setSource. Each
 * refresh therefore sends every label, not only the changed ones. Going inactive closes every
 * subscription.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.LABEL$StreamLabelEventsResponse;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.service.LabelServiceImpl;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/** Pushes labels to subscribers. */
public class LabelStream implements DatabaseListener, LabelListener {
  private final CredentialNotifier stream;
  private final CredentialResponseStream responder;

  private LabelSource source;

  public LabelStream(ExecutorService service) {
    this.stream = new CredentialNotifier("labels", service);
    this.responder = new LabelResponder(this, LABEL$StreamLabelEventsResponse.getDefaultInstance());
  }

  public void setSource(LabelSource source) {
    this.source = source;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  @Override
  public void onRefresh() {
    responder.publishUpdate(stream, null);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return this.stream;
  }

  /** Builds a response with all labels. */
  @SuppressWarnings("unchecked")
  LABEL$StreamLabelEventsResponse buildResponse() {
    // Each raw label is converted with LabelServiceImpl.toLabel, and the raw Iterable cast lets
    // the untyped list reach addAllLabel. source must be set first, or this throws
    // NullPointerException.
    return LABEL$StreamLabelEventsResponse.newBuilder()
        .addAllLabel(
            (Iterable)
                source.getLabels().stream().map(LabelServiceImpl.toLabel).collect(Collectors.toList()))
        .build();
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
