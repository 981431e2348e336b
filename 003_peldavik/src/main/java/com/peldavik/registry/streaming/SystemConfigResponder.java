/*
 * Supplies the messages of the system configuration subscription. A full message is rebuilt from
 * the database's current configuration each time. An update ignores its argument and sends that
 * full message again, so every update carries the whole configuration.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationResponse;

/**
 * Full and update messages are the same: the published part of the current system configuration.
 */
class SystemConfigResponder extends CredentialResponseStream {
    final SystemConfigStream stream;

    SystemConfigResponder(SystemConfigStream stream, CONFIGURATION$StreamSystemConfigurationResponse initialResponse) {
        super(initialResponse);
        this.stream = stream;
    }

    @Override
    public Message getFullMessage() {
        return SystemConfigStream.buildResponse(stream.database.getSystemConfiguration());
    }

    @Override
    public Message getUpdateMessage(Object update) {
        return getFullMessage();
    }
}
