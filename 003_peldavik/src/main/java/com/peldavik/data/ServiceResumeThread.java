package com.peldavik.data;

public class ServiceResumeThread {
}
