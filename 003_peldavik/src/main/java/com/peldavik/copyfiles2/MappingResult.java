package com.peldavik.copyfiles2;

/**
 * Result passed to the failure path of a directory mapping callback.
 */
public interface MappingResult {

}
