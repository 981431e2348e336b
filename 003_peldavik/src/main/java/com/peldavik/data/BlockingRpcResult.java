package com.peldavik.data;

public class BlockingRpcResult {
}
