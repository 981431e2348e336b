package com.peldavik.flease;

public interface FleaseHost {
}
