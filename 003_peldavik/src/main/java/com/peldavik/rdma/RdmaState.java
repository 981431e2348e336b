package com.peldavik.rdma;

/** Whether the process can use RDMA. */
public enum RdmaState {
    /** RDMA was not asked for. */
    UNINITIALIZED,
    /** RDMA devices are open and usable. */
    INITIALIZED,
    /** RDMA was asked for, but the host offers no usable RDMA device. */
    UNAVAILABLE
}
