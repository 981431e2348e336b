package com.peldavik.rdma;

public class RdmaConnection {
}
