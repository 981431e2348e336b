package com.peldavik.flease;

public class ReturnTask {
}
