package com.peldavik.data.replication.write;

public class WriteId {
}
