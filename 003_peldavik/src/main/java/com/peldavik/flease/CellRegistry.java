package com.peldavik.flease;

public class CellRegistry {
}
