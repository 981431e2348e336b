package com.peldavik.data.storage;

public class ObjectId {
}
