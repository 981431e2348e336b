package com.peldavik.flease;

public class PrepareTask {
}
