package com.peldavik.d.model; public class PresubmitCheck { }
