package com.peldavik.copyfiles2;

/**
 * Marks a skipped mapping; it is passed to the failure path of the mapping callback.
 */
public class MappingSuccess implements MappingResult {

}
