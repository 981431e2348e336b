package com.peldavik.ui.webconsole.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.AuthorizationException;

/**
 * What every screen of the console uses: the server, the user's privileges, the event bus, the
 * notification bar and the name resolvers. One instance for the whole console.
 */
public class ConsoleContext {
  private final ConsoleServiceAsync service = GWT.create(ConsoleService.class);
  private final UserPrivileges userPrivileges = new UserPrivileges();
  private final EventBus eventBus = new SimpleEventBus();
  private final NotificationBar notificationBar = new NotificationBar();
  private final TenantResolver tenantResolver = new TenantResolver();
  private final VolumeResolver volumeResolver = new VolumeResolver();
  private final ExternalStorageResolver externalStorageResolver = new ExternalStorageResolver();
  private Runnable loginExpiredHandler;

  public ConsoleServiceAsync getService() {
    return service;
  }

  public UserPrivileges getUserPrivileges() {
    return userPrivileges;
  }

  public EventBus getEventBus() {
    return eventBus;
  }

  public NotificationBar getNotificationBar() {
    return notificationBar;
  }

  public TenantResolver getTenantResolver() {
    return tenantResolver;
  }

  public VolumeResolver getVolumeResolver() {
    return volumeResolver;
  }

  public ExternalStorageResolver getExternalStorageResolver() {
    return externalStorageResolver;
  }

  /** Runs when a call finds the login gone (e.g. the session timed out). */
  public void setLoginExpiredHandler(Runnable handler) {
    this.loginExpiredHandler = handler;
  }

  /**
   * A callback that passes results on and shows failures in the notification bar; a lost login
   * leads back to the login page.
   */
  public <T> AsyncCallback<T> callback(final Receiver<T> receiver) {
    return new AsyncCallback<T>() {
      @Override
      public void onSuccess(T result) {
        receiver.onResult(result);
      }

      @Override
      public void onFailure(Throwable caught) {
        if (caught instanceof AuthorizationException
            && ((AuthorizationException) caught).getType()
                == AuthorizationException.AuthorizationErrorType.NOT_LOGGED_IN
            && loginExpiredHandler != null) {
          loginExpiredHandler.run();
          return;
        }
        notificationBar.showError(caught.getMessage() == null ? caught.toString()
            : caught.getMessage());
      }
    };
  }

  /** Receives the result of a successful call. */
  public interface Receiver<T> {
    void onResult(T result);
  }
}
