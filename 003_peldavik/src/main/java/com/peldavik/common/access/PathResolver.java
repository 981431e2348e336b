package com.peldavik.common.access;

import com.peldavik.common.policy.FileProperties;
import com.peldavik.proto.POLICIESDATAMODEL$ClientScope$ClientType;

import java.net.InetAddress;

/** The subject policy rules are matched against: a file scope seen from a client. */
public interface PathResolver {

    FileProperties getScope();

    /** The client's address; null when unknown. */
    InetAddress getClientAddress();

    /** The kind of client; null when unknown. */
    POLICIESDATAMODEL$ClientScope$ClientType getClientType();
}
