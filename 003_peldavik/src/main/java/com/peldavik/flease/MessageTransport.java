package com.peldavik.flease;

public interface MessageTransport {
}
