package com.peldavik.flease.acceptor;

public class LeaseStore {
}
