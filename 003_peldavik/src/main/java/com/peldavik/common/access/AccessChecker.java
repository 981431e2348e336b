package com.peldavik.common.access;

import com.google.protobuf.ByteString;

import java.net.InetAddress;

/** Decides whether a client address may reach a volume of a tenant by the tenant's network rules. */
public interface AccessChecker {

    boolean checkAccess(InetAddress clientAddress, ByteString tenantId, ByteString volumeUuid);
}
