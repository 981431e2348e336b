package com.peldavik.flease;

public class FleaseNode {
}
