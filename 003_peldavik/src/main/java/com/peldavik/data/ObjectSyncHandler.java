package com.peldavik.data;

public class ObjectSyncHandler {
}
