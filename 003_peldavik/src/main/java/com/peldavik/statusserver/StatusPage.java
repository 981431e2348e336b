package com.peldavik.statusserver;

import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A status module written against request handling: render passes on to handleRequest.
 */
public abstract class StatusPage extends StatusModule {

  public abstract void handleRequest(String pathInfo, HttpServletRequest req, HttpServletResponse res);

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    handleRequest(uri, request, response);
  }
}
