package com.peldavik.rdma;

public class QueuePairRegistry {
}
