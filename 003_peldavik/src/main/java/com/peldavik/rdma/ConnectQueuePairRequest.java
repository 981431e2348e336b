package com.peldavik.rdma;

public class ConnectQueuePairRequest {
}
