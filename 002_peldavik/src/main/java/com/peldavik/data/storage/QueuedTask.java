package com.peldavik.data.storage;

public class QueuedTask {
}
