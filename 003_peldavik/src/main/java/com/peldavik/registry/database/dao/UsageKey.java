/*
 * An immutable pair of a consumer type and a resource type, used as a hash key. equals and
 * hashCode read the same two fields, so keys that are equal also hash alike.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.ACCOUNTING$ConsumerType;
import com.peldavik.proto.ACCOUNTING$ResourceType;

import java.util.Objects;

/**
 * A kind of consumer and a kind of resource, the key of a top consumer list.
 */
public final class UsageKey {
    private final ACCOUNTING$ConsumerType consumerType;
    private final ACCOUNTING$ResourceType resourceType;

    public UsageKey(ACCOUNTING$ConsumerType consumerType, ACCOUNTING$ResourceType resourceType) {
        this.consumerType = consumerType;
        this.resourceType = resourceType;
    }

    public ACCOUNTING$ConsumerType getConsumerType() {
        return consumerType;
    }

    public ACCOUNTING$ResourceType getResourceType() {
        return resourceType;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with == is sufficient for enum constants. A null field equals only a null
        // field.
        return o instanceof UsageKey && ((UsageKey) o).consumerType == consumerType
                && ((UsageKey) o).resourceType == resourceType;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, so a key with a missing type can still be hashed.
        return Objects.hash(consumerType, resourceType);
    }
}
