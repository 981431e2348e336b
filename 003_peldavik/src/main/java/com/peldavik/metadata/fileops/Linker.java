package com.peldavik.metadata.fileops;

/** Adds hard links by path (the high-level service's link); see {@link LinkHandler}. */
public class Linker extends LinkHandler {
}
