package com.peldavik.flease.proposer;

public class DeviceHandlerImpl {
}
