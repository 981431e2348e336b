/*
 * Read access to enable and its presence, shared by message and builder.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public interface MGMTAPI$SystemConfiguration$PolicyEngineConfigOrBuilder extends MessageOrBuilder {

    boolean hasEnable();

    boolean getEnable();
}
