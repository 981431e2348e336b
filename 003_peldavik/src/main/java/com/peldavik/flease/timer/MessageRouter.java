package com.peldavik.flease.timer;

public interface MessageRouter {
}
