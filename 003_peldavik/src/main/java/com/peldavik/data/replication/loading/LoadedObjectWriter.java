package com.peldavik.data.replication.loading;

public interface LoadedObjectWriter {
}
