package com.peldavik.data;

public interface StorageDevice {
}
