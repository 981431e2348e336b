package com.peldavik.data;

public class StalledWorkerChecker {
}
