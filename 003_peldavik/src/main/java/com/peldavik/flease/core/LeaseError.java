package com.peldavik.flease.core;

public class LeaseError {
}
