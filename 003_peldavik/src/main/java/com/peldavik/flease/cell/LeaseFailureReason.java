package com.peldavik.flease.cell;

public class LeaseFailureReason {
}
