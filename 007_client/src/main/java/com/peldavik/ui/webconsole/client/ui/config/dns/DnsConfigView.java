package com.peldavik.ui.webconsole.client.ui.config.dns;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

/**
 * The DNS server settings screen. Save observers get the edited settings; refresh observers are
 * told to reload them.
 */
public interface DnsConfigView extends IsWidget {
  HandlerRegistration addSaveObserver(Observer<DnsServerConfig> observer);

  HandlerRegistration addRefreshObserver(Observer<Void> observer);

  void reset();

  void resetScroll();

  void clearAll();

  void setDefaults();

  void setData(DnsServerConfig data);

  void setReadOnly(boolean readOnly);

  boolean hasChanges();
}
