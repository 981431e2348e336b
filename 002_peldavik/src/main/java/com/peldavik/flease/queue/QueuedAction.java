package com.peldavik.flease.queue;

public interface QueuedAction {
}
