package com.peldavik.flease;

public interface FleaseStage {
}
