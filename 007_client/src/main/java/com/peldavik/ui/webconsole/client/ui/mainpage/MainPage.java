/*
 * Hosts the console after login and switches between its screens. The constructor places the
 * notification bar, the module menu and a content slot, then wires the menu events. Module and sub
 * menu clicks go to show(); logout and password change call the service and report the result.
 * start() prepares the menu for a new login and opens the dashboard. Each call to show() builds a
 * fresh screen, marks it in the menu and recounts the firing alerts for the menu. A logout the
 * service confirms is passed on to the observers registered with addLogoutObserver.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.events.LayoutChangeEvent;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsScreen;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogScreen;
import com.peldavik.ui.webconsole.client.ui.clients.ClientsScreen;
import com.peldavik.ui.webconsole.client.ui.config.dns.DnsConfigScreen;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.HealthManagerConfigScreen;
import com.peldavik.ui.webconsole.client.ui.devices.DevicesScreen;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView.Module;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView.SubModule;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuViewImpl;
import com.peldavik.ui.webconsole.client.ui.policies.PoliciesScreen;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotasScreen;
import com.peldavik.ui.webconsole.client.ui.services.ServicesScreen;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.tasks.TasksScreen;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumesScreen;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.shared.alerts.Alert;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.LoginInfo;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The console after login: the notification bar on top, the module menu at the left and the
 * screen of the chosen module to its right.
 */
public class MainPage extends Composite {
  /**
   * Fires only after the service has confirmed the logout, not when the menu is clicked.
   */
  private final Observable<Void> logoutObservable = Observable.createObservable();
  private final ConsoleContext context;
  private final ModuleMenuViewImpl menu;
  /**
   * Holds the one visible screen; setWidget replaces whatever screen was shown before.
   */
  private final SimplePanel content = new SimplePanel();

  public MainPage(final ConsoleContext context) {
    this.context = context;
    menu = new ModuleMenuViewImpl(context.getUserPrivileges(), context.getEventBus(),
        context.getNotificationBar());
    FlowPanel page = new FlowPanel();
    page.add(context.getNotificationBar());
    FlowPanel body = new FlowPanel();
    body.addStyleName(APPStyle.getCss().mainBody());
    menu.addStyleName(APPStyle.getCss().mainMenu());
    body.add(menu);
    content.addStyleName(APPStyle.getCss().mainContent());
    body.add(content);
    page.add(body);
    initWidget(page);

    menu.addEntryClickObserver(new Observer<Module>() {
      @Override
      public void update(Module module) {
        // Opening the configuration module without a sub module would leave no sub menu entry to
        // mark, so it defaults to the health manager entry.
        show(module, module == Module.CONFIGS ? SubModule.HEALTH_MANAGER : null);
      }
    });
    menu.addSubMenuEntryClickObserver(new Observer<SubModule>() {
      @Override
      public void update(SubModule subModule) {
        // Every sub module belongs to the configuration module, so a sub menu click always shows
        // that module.
        show(Module.CONFIGS, subModule);
      }
    });
    menu.addLogoutObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        // The logout observers are notified from inside the receiver, so they run only after the
        // service has answered.
        context.getService().logout(context.callback(new ConsoleContext.Receiver<Void>() {
          @Override
          public void onResult(Void result) {
            logoutObservable.notifyObservers(null);
          }
        }));
      }
    });
    menu.addChangePasswordObserver(new Observer<UserParameter>() {
      @Override
      public void update(UserParameter parameter) {
        // The success message is shown only from the receiver, once the service has accepted the
        // change.
        context.getService().changePassword(parameter,
            context.callback(new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                context.getNotificationBar().showInfo("The password was changed.");
              }
            }));
      }
    });
    menu.addRequestSupportDumpObserver(new Observer<Integer>() {
      @Override
      public void update(Integer ticket) {
        context.getNotificationBar().showInfo(
            "Support dumps are collected with the management API (getSupportDump).");
      }
    });
    // Keeps the content to the right of the menu whenever the layout changes, using the layout's
    // left offset in pixels.
    context.getEventBus().addHandler(LayoutChangeEvent.TYPE, new LayoutChangeEvent.Handler() {
      @Override
      public void onLayoutChange(LayoutChangeEvent event) {
        content.getElement().getStyle().setMarginLeft(
            event.getLayout().getContentLeftInPx(), Style.Unit.PX);
      }
    });
  }

  public HandlerRegistration addLogoutObserver(Observer<Void> observer) {
    return logoutObservable.registerObserver(observer);
  }

  /** Shows the dashboard for a new login. */
  public void start(LoginInfo loginInfo) {
    // The menu state for this login is set before the dashboard opens; the health request below
    // answers later and may arrive after the dashboard's own requests.
    menu.setClusterName(loginInfo.getClusterName());
    menu.setLinksToServices(loginInfo.getLinksToServices());
    menu.setModuleMenuVisibility();
    context.getService().getHealthStatus(new AsyncCallback<HealthManagerStatus>() {
      @Override
      public void onSuccess(HealthManagerStatus status) {
        menu.setHealthStatus(status, false);
      }

      @Override
      public void onFailure(Throwable caught) {
        // A failed health request passes null with the failed flag set, which the indicator shows
        // as unknown health.
        menu.setHealthStatus(null, true);
      }
    });
    // Opening the dashboard through show() also triggers the first alert count for this login.
    show(Module.START_PAGE, null);
  }

  /**
   * Every navigation goes through here, in this order: a new screen instance, the menu mark, then
   * a fresh alert count.
   */
  private void show(Module module, SubModule subModule) {
    content.setWidget(createScreen(module, subModule));
    menu.setActiveModule(module, subModule);
    updateAlerts();
  }

  /** Counts the firing (not silenced or acknowledged) alerts by severity for the health dot. */
  private void updateAlerts() {
    // Counts distinct identifiers of alerts whose state is FIRING, split by ERROR and WARNING
    // severity; all other states and severities are skipped. For example, two FIRING ERROR alerts
    // that share identifier "a" plus one FIRING WARNING alert "b" give AlertsCounter(1, 1).
    context.getService().getAlerts(new AsyncCallback<ArrayList<Alert>>() {
      @Override
      public void onSuccess(ArrayList<Alert> alerts) {
        Set<String> errors = new HashSet<>();
        Set<String> warnings = new HashSet<>();
        for (Alert alert : alerts) {
          if ("FIRING".equals(alert.getState()) && "ERROR".equals(alert.getSeverity())) {
            errors.add(alert.getAlertIdentifier());
          } else if ("FIRING".equals(alert.getState()) && "WARNING".equals(alert.getSeverity())) {
            warnings.add(alert.getAlertIdentifier());
          }
        }
        menu.setAlerts(new AlertsCounter(errors.size(), warnings.size()));
      }

      @Override
      public void onFailure(Throwable caught) {
        // On failure the menu gets null instead of zero counts.
        menu.setAlerts(null);
      }
    });
  }

  /**
   * Builds a new screen on every call, so returning to a module starts it afresh instead of
   * reusing the old widget.
   */
  private Widget createScreen(Module module, SubModule subModule) {
    switch (module) {
      case START_PAGE:
        return new DashboardScreen(context);
      case SERVICES:
        return new ServicesScreen(context).asWidget();
      case DEVICES:
        return new DevicesScreen(context);
      case VOLUMES:
        return new VolumesScreen(context);
      case TASKS:
        TasksScreen tasks = new TasksScreen(context);
        // The tasks screen is the only one here that links to other screens, through the observer
        // from goToTarget().
        tasks.addGoToTargetObserver(goToTarget());
        return tasks;
      case POLICY_RULES:
        return new PoliciesScreen(context);
      case QUOTAS:
        return new QuotasScreen(context);
      case ALERTS:
        return new AlertsScreen(context);
      case CLIENTS:
        return new ClientsScreen(context);
      case AUDIT_LOG:
        // A null id opens the audit log without a target; goToTarget passes the linked id instead.
        return new AuditLogScreen(context, null);
      case CONFIGS:
        // Any sub module other than DNS, null included, gives the health manager screen.
        return subModule == SubModule.DNS ? new DnsConfigScreen(context).asWidget()
            : new HealthManagerConfigScreen(context);
      default:
        // Any module without a case above gets this placeholder text instead of a screen.
        Label label = new Label("This screen is not part of this console.");
        label.addStyleName(APPStyle.getCss().label14_18_R());
        return label;
    }
  }

  /** Links of one screen to another (e.g. from a task to its volume or audit log). */
  private Observer<Target> goToTarget() {
    return new Observer<Target>() {
      @Override
      public void update(Target target) {
        switch (target.getType()) {
          case VOLUME:
            // Volume, device, service and client targets open the plain module screen; the
            // target's id is not passed on.
            show(Module.VOLUMES, null);
            break;
          case AUDIT_LOG:
            // The audit log is built with the target's id and marked in the menu directly,
            // bypassing show(), so the alert count is not refreshed on this path.
            content.setWidget(new AuditLogScreen(context, target.getId()));
            menu.setActiveModule(Module.AUDIT_LOG, null);
            break;
          case DEVICE:
            show(Module.DEVICES, null);
            break;
          case SERVICE:
            show(Module.SERVICES, null);
            break;
          case CLIENT:
            show(Module.CLIENTS, null);
            break;
          default:
            // Any other target type falls back to the tasks screen.
            show(Module.TASKS, null);
        }
      }
    };
  }
}
