package com.peldavik.data.ondisk.loader;

public class LoadCallback {
}
