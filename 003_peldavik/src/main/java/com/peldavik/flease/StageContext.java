package com.peldavik.flease;

public class StageContext {
}
