package com.peldavik.rdma;

public class RdmaBridge {
}
