package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

/**
 * The module menu at the left of the console: one entry per screen, a sub menu for the
 * configuration screens, and the user, info and support menus at the bottom.
 */
public interface ModuleMenuView extends IsWidget {

  /** The screens of the console. */
  enum Module {
    START_PAGE,
    MY_PELDAVIK,
    VOLUMES,
    QUOTAS,
    POLICY_RULES,
    TASKS,
    ALERTS,
    CLIENTS,
    SERVICES,
    DEVICES,
    AUDIT_LOG,
    CONFIGS
  }

  /** The configuration screens. */
  enum SubModule {
    HEALTH_MANAGER,
    DNS
  }

  /** State a menu entry shows beside its title. */
  enum Status {
    NONE,
    OK,
    WARNING,
    ERROR
  }

  void setActiveModule(Module module, SubModule subModule);

  HandlerRegistration addEntryClickObserver(Observer<Module> observer);

  HandlerRegistration addSubMenuEntryClickObserver(Observer<SubModule> observer);

  HandlerRegistration addConfigClickObserver(Observer<Module> observer);

  HandlerRegistration addLogoutObserver(Observer<Void> observer);

  HandlerRegistration addChangePasswordObserver(Observer<UserParameter> observer);

  HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> observer);

  HandlerRegistration addCancelSupportDumpObserver(Observer<Void> observer);

  void setCount(Module module, String counter);

  void setStatusIndicator(Module module, Status status);

  void setDeviceStatusTooltip(int unavailableDevices);

  void setModuleMenuVisibility();

  void setLinksToServices(LinksToServices linksToServices);

  void setSupportDumpStatus(GetSupportDumpStatusResponse.Status status, String dumpId,
      Integer progress, Integer etaSeconds);

  void setClusterName(String clusterName);

  void setHealthStatus(HealthManagerStatus status, boolean healthMgrFailed);

  void setActionableDevices(int actionable);

  void setAlerts(AlertsCounter alertsCounter);

  void setMigrationStatus(boolean migrating);

  int getMenuWidth();
}
