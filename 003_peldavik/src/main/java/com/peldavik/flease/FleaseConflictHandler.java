package com.peldavik.flease;

public class FleaseConflictHandler {
}
