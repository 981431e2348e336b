/*
 * Presenter for a DnsConfigView. It loads the settings at construction, on every refresh request
 * and after every successful save. It sends the config that save observers hand over to
 * setDnsServerConfig. The view is built from the user's privileges, and the screen shows the
 * view's widget as its own.
 */
package com.peldavik.ui.webconsole.client.ui.config.dns;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

/**
 * Presents the DNS server settings: loads them into the view and saves what the view hands back.
 */
public class DnsConfigScreen implements IsWidget {
  private final ConsoleContext context;
  private final DnsConfigView view;

  public DnsConfigScreen(final ConsoleContext context) {
    this.context = context;
    this.view = new DnsConfigViewImpl(context.getUserPrivileges());
    view.addSaveObserver(new Observer<DnsServerConfig>() {
      @Override
      public void update(DnsServerConfig config) {
        // A successful save shows a notice and then reloads, so the view shows the settings as
        // stored.
        context.getService().setDnsServerConfig(config,
            context.callback(new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                context.getNotificationBar().showInfo("DNS server settings saved.");
                load();
              }
            }));
      }
    });
    view.addRefreshObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        load();
      }
    });
    load();
  }

  @Override
  public Widget asWidget() {
    return view.asWidget();
  }

  private void load() {
    context.getService().getDnsServerConfig(context.callback(
        new ConsoleContext.Receiver<DnsServerConfig>() {
          @Override
          public void onResult(DnsServerConfig config) {
            // Each reply replaces the view's contents: the view is cleared first, then filled with
            // the loaded config.
            view.clearAll();
            view.setData(config);
          }
        }));
  }
}
