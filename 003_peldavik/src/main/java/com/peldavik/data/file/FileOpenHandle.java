package com.peldavik.data.file;

public class FileOpenHandle {
}
