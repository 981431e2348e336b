package com.peldavik.flease;

public class StageTask {
}
