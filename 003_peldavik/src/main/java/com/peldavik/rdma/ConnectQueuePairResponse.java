package com.peldavik.rdma;

public class ConnectQueuePairResponse {
}
