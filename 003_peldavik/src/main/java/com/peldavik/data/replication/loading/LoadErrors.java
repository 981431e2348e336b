package com.peldavik.data.replication.loading;

public class LoadErrors {
}
