/*
 * Sends one database replication request to several replicas and reports a single result once
 * enough of them have answered. Each send call takes the next send index, opens a channel from the
 * shared static channel factory and sends the request once to that target. Every outcome goes
 * through onAnswer. Answers, failures and early errors alike are counted there under the sender's
 * monitor. The first answer that settles the count fires the result handler exactly once, and
 * later answers are still counted and collected.
 */
package com.peldavik.replication;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.DBREPLICATIONServiceConstants;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Collections;

/**
 * Sends one database replication request to several replicas and succeeds once acks of them
 * answered; it fails as soon as that can no longer happen. Responses go to the collector, in the
 * order the targets were sent to. The channels come from the factory the service registers with
 * {@link #setChannelFactory}.
 */
public class ReplicaRpcSender {
    /**
     * Shared by all senders and read once per send, so a factory set later only affects requests
     * sent after that.
     */
    private static volatile ChannelFactory channelFactory;

    private final int targetCount;
    private final int acks;
    private final Message request;
    private final ResponseCollector collector;
    private final ResultHandler callback;
    /**
     * Counters and the done flag are only touched inside synchronized blocks, because answers can
     * arrive on channel threads while further sends are still being made.
     */
    private int sent;
    private int succeeded;
    private int failed;
    private boolean done;

    public ReplicaRpcSender(int targetCount, int acks, Message request, ResponseCollector collector,
            ResultHandler callback) {
        this.targetCount = targetCount;
        this.acks = acks;
        this.request = request;
        this.collector = collector;
        this.callback = callback;
    }

    /** Sets the channels replication requests are sent through. */
    public static void setChannelFactory(ChannelFactory factory) {
        channelFactory = factory;
    }

    /** Sends the request to the target; the timer, if any, is stopped when the answer is there. */
    public RpcControl send(DeviceId target, LatencyTimer requestMeasure, String requestPath) {
        final int index;
        synchronized (this) {
            // Indexes follow the order of send calls: the first target sent to gets 0, the next 1,
            // and so on; the collector receives this index with each response.
            index = sent++;
        }
        RpcControl control = new RpcControl(request);
        ChannelFactory channels = channelFactory;
        // With no factory registered, the request is never sent and the target counts as a network
        // failure at once, so the quorum can still be decided.
        if (channels == null) {
            if (requestMeasure != null) {
                requestMeasure.stop();
            }
            onAnswer(index, target, null,
                    new ErrorResponseException(RPC$ErrorType.NETWORK_ERROR, "no channels for replication requests"));
            return control;
        }
        // The listener runs when the call completes; a RuntimeException from reading the result
        // turns into a failure for this target rather than escaping the listener.
        control.setListener(c -> {
            if (requestMeasure != null) {
                requestMeasure.stop();
            }
            try {
                onAnswer(index, target, (Message) c.get(), null);
            } catch (RuntimeException e) {
                onAnswer(index, target, null, new ErrorResponseException(e));
            }
        });
        try {
            // The procedure id is looked up from the message type name with a trailing "Request"
            // removed and the first letter lowered; a type named FetchRequest is looked up as
            // "fetch".
            String name = request.getDescriptorForType().getName().replaceFirst("Request$", "");
            int procId = DBREPLICATIONServiceConstants.getProcIdForMessageName(
                    Character.toLowerCase(name.charAt(0)) + name.substring(1));
            channels.createChannel(Collections.singletonList(target.getAddress()),
                    RetryOptions$RetryBehavior.ONCE_PER_TARGET)
                    .sendRequest(DBREPLICATIONServiceConstants.INTERFACE_ID, procId, request, null, control, null, 0);
        } catch (ErrorResponseException e) {
            if (requestMeasure != null) {
                requestMeasure.stop();
            }
            onAnswer(index, target, null, e);
        }
        return control;
    }

    /**
     * Failures leave the collector untouched; only successful responses are added, under the
     * monitor, so the collector sees them one at a time.
     */
    private void onAnswer(int index, DeviceId target, Message response, ErrorResponseException error) {
        boolean succeed = false;
        boolean fail = false;
        synchronized (this) {
            if (error == null) {
                collector.addReplicaResponse(index, target, response);
                succeeded++;
            } else {
                failed++;
            }
            // Succeeds at acks successes and fails once more than targetCount - acks targets
            // failed. With 3 targets and 2 acks, the second success succeeds and the second
            // failure fails, whichever comes first; done keeps the other from firing.
            if (!done && succeeded >= acks) {
                done = succeed = true;
            } else if (!done && failed > targetCount - acks) {
                done = fail = true;
            }
        }
        // The handler is called outside the monitor, so it may call back into this sender without
        // blocking other answers; the failure passed on is the error of the answer that settled
        // the count.
        if (succeed) {
            callback.succeed(null);
        } else if (fail) {
            callback.fail(error.getErrorResponse());
        }
    }
}
