package com.peldavik.flease;

public class FleaseScheduler {
}
