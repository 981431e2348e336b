/*
 * Maps a tenant id to its name bytes from the owner's tenant database. It substitutes "<unknown
 * tenant>" when the lookup throws any RuntimeException, including a NullPointerException if
 * getTenant returns null.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;

import java.util.function.Function;

class TenantNameFunction implements Function<String, ByteString> {
    final VolumeServiceImpl owner;

    TenantNameFunction(VolumeServiceImpl owner) {
        this.owner = owner;
    }

    @Override
    public ByteString apply(String tenantId) {
        try {
            return owner.tenantDatabase.getTenant(tenantId).getNameBytes();
        } catch (RuntimeException e) {
            return ByteString.copyFromUtf8("<unknown tenant>");
        }
    }
}
