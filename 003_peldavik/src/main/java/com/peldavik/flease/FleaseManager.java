package com.peldavik.flease;

public class FleaseManager {
}
