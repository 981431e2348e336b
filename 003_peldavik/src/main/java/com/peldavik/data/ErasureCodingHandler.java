package com.peldavik.data;

public class ErasureCodingHandler {
}
