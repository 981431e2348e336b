package com.peldavik.data;

public class ReplyCallback {
}
