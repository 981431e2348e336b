package com.peldavik.data.replication2;

public class DeviceLimiter {
}
