package com.peldavik.flease.timer;

public class LeaseTimers {
}
