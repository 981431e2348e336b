package com.peldavik.flease.core;

public class FleaseError {
}
