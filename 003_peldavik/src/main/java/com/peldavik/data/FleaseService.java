package com.peldavik.data;

public interface FleaseService {
}
