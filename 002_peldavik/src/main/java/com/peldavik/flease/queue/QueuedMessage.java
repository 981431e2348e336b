package com.peldavik.flease.queue;

public class QueuedMessage {
}
