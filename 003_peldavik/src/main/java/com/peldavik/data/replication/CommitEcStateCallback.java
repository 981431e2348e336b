package com.peldavik.data.replication;

public class CommitEcStateCallback {
}
