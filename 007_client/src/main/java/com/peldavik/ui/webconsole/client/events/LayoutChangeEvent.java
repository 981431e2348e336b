/*
 * GWT event that carries an AppLayout to handlers registered under TYPE; dispatch calls each
 * handler's onLayoutChange with the event itself.
 */
package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired when the menu changed its width, so the content can move.
 */
public class LayoutChangeEvent extends GwtEvent<LayoutChangeEvent.Handler> {
  /**
   * One shared key per event class, used both to register handlers and to route fired events to
   * them.
   */
  public static final Type<Handler> TYPE = new Type<>();

  public interface Handler extends EventHandler {
    void onLayoutChange(LayoutChangeEvent event);
  }

  private final AppLayout layout;

  public LayoutChangeEvent(AppLayout layout) {
    this.layout = layout;
  }

  public AppLayout getLayout() {
    return layout;
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onLayoutChange(this);
  }
}
