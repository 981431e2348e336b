package com.peldavik.rdma;

public class QueuePairState {
}
