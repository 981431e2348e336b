package com.peldavik.flease;

public class Acceptor {
}
