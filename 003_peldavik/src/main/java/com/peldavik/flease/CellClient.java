package com.peldavik.flease;

public class CellClient {
}
