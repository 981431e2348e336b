package com.peldavik.flease;

public class AcceptResult {
}
