package com.peldavik.data;

public class WrappedReplyCallback {
}
