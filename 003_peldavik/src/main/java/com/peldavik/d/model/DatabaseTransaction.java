package com.peldavik.d.model; public class DatabaseTransaction { }
