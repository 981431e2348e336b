package com.peldavik.data.lock;

public class LockListRequest {
}
