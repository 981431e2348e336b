package com.peldavik.flease;

public class AcceptorDatabase {
}
