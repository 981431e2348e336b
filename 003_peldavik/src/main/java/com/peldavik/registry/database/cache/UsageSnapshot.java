package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage summed up over volumes: per volume, per user, per group and per failure domain.
 */
class UsageSnapshot {
    final Map<ByteString, UsageTotals> cache = new HashMap<>();
    final Map<ByteString, UsageTotals> users = new HashMap<>();
    final Map<ByteString, UsageTotals> groups = new HashMap<>();
    final Map<ByteString, UsageTotals> failureDomains = new HashMap<>();
}
