package com.peldavik.flease;

public class MessageProcessor {
}
