/*
 * GWT event with no payload; firing it calls onSet on each handler registered under TYPE, so
 * handlers learn only that it fired.
 */
package com.peldavik.ui.webconsole.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired after the privileges of a newly logged-in user are set.
 */
public class UserPrivilegesSetEvent extends GwtEvent<UserPrivilegesSetEvent.Handler> {
  public static final Type<Handler> TYPE = new Type<>();

  public interface Handler extends EventHandler {
    void onSet(UserPrivilegesSetEvent event);
  }

  @Override
  public Type<Handler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler) {
    handler.onSet(this);
  }
}
