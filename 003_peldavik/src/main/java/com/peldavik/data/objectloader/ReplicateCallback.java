package com.peldavik.data.objectloader;

public class ReplicateCallback {
}
