/*
 * Marker interface for the empty request; it adds nothing to MessageOrBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public interface HEALTHMANAGER$GetClusterHealthSummaryRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:peldavik.dir.GetClusterHealthSummaryRequest)
    MessageOrBuilder {
}
