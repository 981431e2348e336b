package com.peldavik.rdma;

public class NativeRdmaBufferPool {
}
