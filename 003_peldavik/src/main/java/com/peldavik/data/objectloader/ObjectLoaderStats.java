/*
 * Getters for bytes written and received and for the inbound and outbound queue sizes.
 */
package com.peldavik.data.objectloader;

public interface ObjectLoaderStats {
    long getBytesWritten();

    long getBytesReceived();

    int getInboundQueueSize();

    int getOutboundQueueSize();
}
