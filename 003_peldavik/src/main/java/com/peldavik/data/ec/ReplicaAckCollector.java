package com.peldavik.data.ec;

public class ReplicaAckCollector {
}
