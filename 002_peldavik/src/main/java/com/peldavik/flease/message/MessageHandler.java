package com.peldavik.flease.message;

public interface MessageHandler {
}
