package com.peldavik.d.model;

/**
 * An event about a service (or the whole system when global) the system state publishes.
 */
public class ServiceEvent {
    private final String event;
    private final String details;
    private final boolean global;

    public ServiceEvent(String event, String details, boolean global) {
        this.event = event;
        this.details = details;
        this.global = global;
    }

    public String getEvent() {
        return event;
    }

    public String getDetails() {
        return details;
    }

    public boolean isGlobal() {
        return global;
    }
}
