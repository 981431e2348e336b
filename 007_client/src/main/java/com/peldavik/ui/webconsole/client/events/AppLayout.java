package com.peldavik.ui.webconsole.client.events;

/**
 * Where the content area of the console starts, as the menu measures it.
 */
public class AppLayout {
  private int contentLeftInPx;

  public int getContentLeftInPx() {
    return contentLeftInPx;
  }

  public void setContentLeftInPx(int contentLeftInPx) {
    this.contentLeftInPx = contentLeftInPx;
  }
}
