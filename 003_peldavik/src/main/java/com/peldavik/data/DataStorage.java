package com.peldavik.data;

public class DataStorage {
}
