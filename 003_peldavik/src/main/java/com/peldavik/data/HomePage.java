package com.peldavik.data;

public class HomePage {
}
