package com.peldavik.data;

public class AlertPage {
}
