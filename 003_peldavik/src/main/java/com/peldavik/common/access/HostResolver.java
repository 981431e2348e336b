/*
 * Interface for looking up hosts by network address: resolve one address together with an entity
 * UUID and tenant ID, reload host definitions, or list the names for an address.
 */
package com.peldavik.common.access;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/**
 * Resolves hosts by their network address.
 */
public interface HostResolver {
     ResolvedHost resolve(InetAddress address, ByteString entityUuid,
                          ByteString tenantId);
     void refresh(List hostDefinitions);
     Set getNamesFor(InetAddress address);
}
