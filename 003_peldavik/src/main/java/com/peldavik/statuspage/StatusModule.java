/*
 * Contract for status pages: getPath is both the key under which StatusServer stores a page and
 * the path of its login constraint, render writes the response, and requiresLogin defaults to
 * true.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for all StatusServer handlers.
 */
public abstract class StatusModule {
  
  public abstract void render(String uri, HttpServletRequest request, HttpServletResponse response)
          throws IOException;

  public abstract String getTitle();

  public abstract String getPath();

  public abstract boolean isPublic();

  public boolean requiresLogin() {
    return true;
  }
}
