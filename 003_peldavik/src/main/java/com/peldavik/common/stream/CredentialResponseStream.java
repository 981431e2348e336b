package com.peldavik.common.stream;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;

/**
 * Encoder of a stream whose subscribers first get the full state ({@link #getFullMessage()}) and
 * then one message per update ({@link #getUpdateMessage(Object)}, null when there is nothing to
 * send).
 */
public abstract class CredentialResponseStream extends LeaseMessageEncoder<Message, Object> {

    protected CredentialResponseStream(Message missedUpdatesMessageTemplate) {
        super(missedUpdatesMessageTemplate);
    }

    public abstract Message getFullMessage();

    public abstract Message getUpdateMessage(Object update);

    @Override
    public Message buildResponse(Object context) {
        return getFullMessage();
    }

    /** Builds the update message on the stream's executor and publishes it. */
    public void publishUpdate(final CredentialNotifier stream, final Object update) {
        stream.execute(() -> {
            try {
                publishNow(stream, update);
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Could not publish an update on stream %s: %s", stream.getName(), e);
            }
        });
    }

    /** Builds the update message in the caller's thread and publishes it. */
    public void publishNow(CredentialNotifier stream, Object update) throws ErrorResponseException {
        Message message = getUpdateMessage(update);
        if (message != null) {
            stream.publish(encode(message));
        }
    }

    // Other names callers use for publishUpdate.
    public void publish(CredentialNotifier stream, Object update) { publishUpdate(stream, update); }
    public void send(CredentialNotifier stream, Object update) { publishUpdate(stream, update); }
    public void notifyChanged(CredentialNotifier stream, Object update) { publishUpdate(stream, update); }
}
