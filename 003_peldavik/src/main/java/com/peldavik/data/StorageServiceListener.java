package com.peldavik.data;

public class StorageServiceListener {
}
