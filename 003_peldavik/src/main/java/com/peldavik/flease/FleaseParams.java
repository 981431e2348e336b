package com.peldavik.flease;

public class FleaseParams {
}
