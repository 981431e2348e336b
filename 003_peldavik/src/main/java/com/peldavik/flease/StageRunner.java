package com.peldavik.flease;

public class StageRunner {
}
