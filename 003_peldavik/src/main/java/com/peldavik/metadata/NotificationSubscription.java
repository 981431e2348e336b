/*
 * Holds the latest label list from the registry's label event stream. start opens the stream
 * through the StreamSubscription base, which sends requests through sendRequest and passes each
 * response to applyResponse. Readers may call getLabels at any time.
 */
package com.peldavik.metadata;

import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$StreamLabelEventsRequest;
import com.peldavik.proto.LABEL$StreamLabelEventsResponse;
import com.peldavik.proto.LABELServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps the registry's labels current from its label event stream.
 */
public class NotificationSubscription
        extends StreamSubscription<LABEL$StreamLabelEventsRequest, LABEL$StreamLabelEventsResponse> {
    private final String streamId;
    private final LABELServiceClient client;
    /**
     * Empty until the first response. The list is replaced and never modified, so a caller of
     * getLabels keeps a stable list.
     */
    private volatile List<LABEL$Label> labels = Collections.emptyList();

    public NotificationSubscription(String clientId, ScheduledExecutorService executor, LABELServiceClient client) {
        super("labels", clientId, LABEL$StreamLabelEventsResponse.getDefaultInstance(), executor);
        // For client id c1 the stream id is labels#c1.
        this.streamId = "labels#" + clientId;
        this.client = client;
    }

    public void start() {
        startStream(LABEL$StreamLabelEventsRequest.newBuilder().setStreamId(streamId).build());
    }

    @Override
    protected void sendRequest(LABEL$StreamLabelEventsRequest request, RpcControl control) {
        client.streamLabelEvents(request, control);
    }

    @Override
    protected void applyResponse(LABEL$StreamLabelEventsResponse response, boolean initial) {
        // Every response, the initial one or a later one, replaces the whole list with an
        // unmodifiable copy.
        labels = Collections.unmodifiableList(new ArrayList<>(response.getLabelList()));
    }

    public List<LABEL$Label> getLabels() {
        return labels;
    }

    @Override
    protected String describe() {
        return "labels: " + labels.size();
    }
}
