package com.peldavik.data.copyworker;

public class CopyTask {
}
