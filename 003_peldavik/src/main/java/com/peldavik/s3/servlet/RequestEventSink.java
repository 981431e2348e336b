package com.peldavik.s3.servlet;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts the answered S3 requests by the region their signature names and by status class, for
 * the region status page.
 */
public class RequestEventSink {
    private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();

    /** @param region the signing region, or null for unsigned and version 2 requests. */
    public void requestCompleted(String region, int status) {
        String key = (region == null || region.isEmpty() ? "(none)" : region) + " " + (status / 100) + "xx";
        counts.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /** "region status-class" to number of requests, sorted. */
    public Map<String, Long> snapshot() {
        Map<String, Long> result = new TreeMap<>();
        counts.forEach((k, v) -> result.put(k, v.sum()));
        return result;
    }
}
