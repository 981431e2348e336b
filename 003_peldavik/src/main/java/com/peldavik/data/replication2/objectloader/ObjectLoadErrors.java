package com.peldavik.data.replication2.objectloader;

public class ObjectLoadErrors {
}
