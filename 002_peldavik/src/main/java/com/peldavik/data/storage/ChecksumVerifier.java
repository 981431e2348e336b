package com.peldavik.data.storage;

public class ChecksumVerifier {
}
