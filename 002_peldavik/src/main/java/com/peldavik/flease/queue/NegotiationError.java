package com.peldavik.flease.queue;

public class NegotiationError {
}
