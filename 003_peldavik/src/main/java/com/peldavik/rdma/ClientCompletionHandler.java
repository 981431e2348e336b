package com.peldavik.rdma;

public class ClientCompletionHandler {
}
