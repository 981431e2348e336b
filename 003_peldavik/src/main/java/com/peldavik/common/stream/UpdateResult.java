package com.peldavik.common.stream;

import com.google.protobuf.Message;

/** What one subscriber gets for an update: a message, or nothing (null message). */
public class UpdateResult {

    public static final UpdateResult NOTHING = new UpdateResult(null);

    private final Message message;

    public UpdateResult(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
