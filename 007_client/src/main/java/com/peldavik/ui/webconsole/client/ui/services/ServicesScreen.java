/*
 * Acts as the presenter for the service list view: it loads all services, keeps them by uuid and
 * answers the view's events. Opening a group fetches metrics for the distinct hosts of the
 * reported uuids. Status and log links open new browser tabs through a proxy path. Deregistering
 * asks for confirmation before calling the service and reloading. Every reload rebuilds the view
 * with fresh per-server counts and no selection.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Presents the services list: loads the services, loads the facts of a server when its group is
 * expanded, opens status pages through the console's proxy and deregisters services.
 */
public class ServicesScreen implements IsWidget {
  private final ConsoleContext context;
  private final ServiceListView view;
  /**
   * Services of the last load by uuid, used to map uuids from view events back to host keys and
   * names.
   */
  private final Map<String, ServiceDescriptor> services = new HashMap<>();

  public ServicesScreen(final ConsoleContext context) {
    this.context = context;
    this.view = new ServiceListViewImpl(context.getUserPrivileges());
    view.addSelectedEndpointObserver(new Observer<String>() {
      @Override
      public void update(String uuid) {
        // The tab URL is the module base, "proxy/", the uuid and a trailing slash; the log link
        // below adds "log" to the same path.
        Window.open(GWT.getModuleBaseURL() + "proxy/" + uuid + "/", "_blank", "");
      }
    });
    view.addSelectedLogObserver(new Observer<String>() {
      @Override
      public void update(String uuid) {
        Window.open(GWT.getModuleBaseURL() + "proxy/" + uuid + "/log", "_blank", "");
      }
    });
    view.addExpandGroupObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> uuids) {
        // A set, so a host is asked for once however many of its services are reported. Uuids not
        // in the last load are skipped.
        Set<String> hosts = new HashSet<>();
        for (String uuid : uuids) {
          if (services.containsKey(uuid)) {
            hosts.add(services.get(uuid).getServiceName());
          }
        }
        context.getService().getHostMetrics(new ArrayList<>(hosts), context.callback(
            new ConsoleContext.Receiver<ArrayList<SystemMetricResponse>>() {
              @Override
              public void onResult(ArrayList<SystemMetricResponse> metrics) {
                view.setHostMetrics(metrics);
              }
            }));
      }
    });
    view.addDeregisterServiceObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> uuids) {
        // The dialog lists uuid and name pairs. Only the ids the user confirms are sent, and a
        // reload follows success.
        Set<IdNamePair> entities = new HashSet<>();
        for (String uuid : uuids) {
          entities.add(new IdNamePair(uuid, services.get(uuid).getServiceName()));
        }
        new OperationOnListDialogBox(entities, "Deregister services",
            "You are about to deregister the following services. Are you sure?", "Deregister",
            "Cancel", "Services", false).addConfirmObserver(new Observer<List<String>>() {
              @Override
              public void update(List<String> confirmed) {
                context.getService().deregisterServices(new ArrayList<>(confirmed),
                    context.callback(new ConsoleContext.Receiver<Void>() {
                      @Override
                      public void onResult(Void result) {
                        load();
                      }
                    }));
              }
            });
      }
    });
    load();
  }

  @Override
  public Widget asWidget() {
    return view.asWidget();
  }

  private void load() {
    context.getService().getServices(context.callback(
        new ConsoleContext.Receiver<ArrayList<ServiceDescriptor>>() {
          @Override
          public void onResult(ArrayList<ServiceDescriptor> result) {
            services.clear();
            // Counts services per getServiceName value: three services on one host give that host
            // 3, which the view passes to the group header.
            Map<String, Integer> perServer = new HashMap<>();
            for (ServiceDescriptor service : result) {
              services.put(service.getServiceUuid(), service);
              Integer count = perServer.get(service.getServiceName());
              perServer.put(service.getServiceName(), count == null ? 1 : count + 1);
            }
            // An empty set means no row is marked as selected.
            view.setData(result, ServiceListViewImpl.GROUP_BY_SERVER, perServer,
                new HashSet<String>());
          }
        }));
  }
}
