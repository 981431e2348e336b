/*
 * Draws the service list as one collapsible group per getServiceName value, each holding a table
 * of that key's services, and turns clicks into events on observables that a presenter subscribes
 * to through the add methods. setData rebuilds the groups and then calls setDetails, which refills
 * the rows of the existing tables. The groups and entryTables maps share the same keys, so later
 * calls to setDetails, setServiceMetrics and setHostMetrics find the right group or table without
 * a rebuild. Opening a group reports the uuids of its services; the collapse-all button reports
 * every group key.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.services.group.GroupSummary;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceListGroupByServer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The services list, grouped by the server (host) the services run on. Each group shows the
 * server's facts; expanded, it lists its services with links to their status pages.
 */
public class ServiceListViewImpl extends Composite implements ServiceListView {
  /** The one grouping this view offers. */
  public static final String GROUP_BY_SERVER = "server";

  /**
   * The observables below carry view events to the listeners registered through the matching add
   * methods.
   */
  private final Observable<String> selectedEndpointObservable = Observable.createObservable();
  private final Observable<String> selectedLogObservable = Observable.createObservable();
  private final Observable<String> expandDetailsObservable = Observable.createObservable();
  private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
  private final Observable<List<String>> deregisterObservable = Observable.createObservable();
  private final Observable<IdAndValue<Integer>> uploadDumpObservable =
      Observable.createObservable();
  private final Observable<String> groupByObservable = Observable.createObservable();
  private final Observable<List<String>> collapseAllObservable = Observable.createObservable();

  private final UserPrivileges privileges;
  private final FlowPanel groupsPanel = new FlowPanel();
  /**
   * Group widgets keyed like entryTables, in the order the groups were added. setHostMetrics looks
   * groups up by a metric's qualifier.
   */
  private final Map<String, ServiceListGroupByServer> groups = new LinkedHashMap<>();
  /**
   * The services table of each group, found by a service's getServiceName value when rows are
   * filled.
   */
  private final Map<String, ListTable> entryTables = new LinkedHashMap<>();

  public ServiceListViewImpl(UserPrivileges privileges) {
    this.privileges = privileges;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Services");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    Button collapseAll = new Button("Collapse all");
    collapseAll.addStyleName(APPStyle.getCss().secondaryButton());
    collapseAll.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // setExpanded changes the groups without telling their expand observers, so the single
        // collapse-all event carries every group key instead.
        for (ServiceListGroupByServer group : groups.values()) {
          group.setExpanded(false);
        }
        collapseAllObservable.notifyObservers(new ArrayList<>(groups.keySet()));
      }
    });
    panel.add(collapseAll);
    panel.add(groupsPanel);
    initWidget(panel);
  }

  @Override
  public void setData(List<ServiceDescriptor> serviceDescriptors, String groupingType,
      Map<String, Integer> numberOfServicesPerServer, Set<String> selectedServices) {
    // A full rebuild: old groups, tables and their rows are dropped before the new ones are made.
    groupsPanel.clear();
    groups.clear();
    entryTables.clear();
    Map<String, List<ServiceDescriptor>> byHost = groupByHost(serviceDescriptors);
    for (final Map.Entry<String, List<ServiceDescriptor>> host : byHost.entrySet()) {
      // The header shows the key and, when the list is not empty, the first network address of the
      // group's first service: key "node-a" with addresses starting "addr1" gives "node-a
      // (addr1)". groupByHost never yields an empty list, so get(0) has a service.
      List<String> addresses = host.getValue().get(0).getNetworkAddresses();
      ServiceListGroupByServer group = new ServiceListGroupByServer(host.getKey(),
          addresses.isEmpty() ? host.getKey() : host.getKey() + " (" + addresses.get(0) + ")",
          numberOfServicesPerServer.get(host.getKey()), privileges);
      group.setGroupSummary(GroupSummary.of(host.getValue()));
      // Only opening reports. The uuids are those of this group's services at setData time, so a
      // listener can fetch facts for this group.
      group.addExpandObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean expanded) {
          if (expanded) {
            List<String> uuids = new ArrayList<>();
            for (ServiceDescriptor service : host.getValue()) {
              uuids.add(service.getServiceUuid());
            }
            expandGroupObservable.notifyObservers(uuids);
          }
        }
      });
      // Six columns, matching addRow in setDetails: type, uuid, state, version, last seen and
      // actions.
      ListTable table = new ListTable("Type", "Service", "State", "Version", "Last seen", "");
      group.addEntry(table);
      groups.put(host.getKey(), group);
      entryTables.put(host.getKey(), table);
      groupsPanel.add(group);
    }
    // Rows are filled by the same method that later refreshes them.
    setDetails(serviceDescriptors, selectedServices);
  }

  @Override
  public void setDetails(List<ServiceDescriptor> serviceDescriptors,
      Set<String> selectedServices) {
    // Rows of every table are cleared but the groups stay, so expanded states survive a details
    // refresh.
    for (ListTable table : entryTables.values()) {
      table.clearRows();
    }
    for (final ServiceDescriptor service : serviceDescriptors) {
      // A service whose key had no group at the last setData gets no row.
      ListTable table = entryTables.get(service.getServiceName());
      if (table == null) {
        continue;
      }
      FlowPanel actions = new FlowPanel();
      // Status and log links appear only for services with a status server; each link sends the
      // service uuid.
      if (service.hasStatusServer()) {
        actions.add(link("Status page", selectedEndpointObservable, service.getServiceUuid()));
        actions.add(link("Log", selectedLogObservable, service.getServiceUuid()));
      }
      // Deregister needs both a deletable service and full access to the services feature. It
      // sends a list with one uuid.
      if (service.canBeDeleted() && privileges.hasAccessToFeature(
          UserPrivileges.UiFeature.SERVICES, UserPrivileges.AccessType.FULL)) {
        Anchor deregister = new Anchor("Deregister");
        deregister.addStyleName(APPStyle.getCss().link());
        deregister.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            List<String> uuids = new ArrayList<>();
            uuids.add(service.getServiceUuid());
            deregisterObservable.notifyObservers(uuids);
          }
        });
        actions.add(deregister);
      }
      // Column 1 holds the uuid, which setServiceMetrics compares with a metric's qualifier.
      int row = table.addRow(Tools.replaceUnderscoresBySpace(service.getServiceType().name()),
          service.getServiceUuid(), service.isAvailable() ? "available" : "unavailable",
          Tools.getNonEmptyStringOrPlaceholder(service.getReleaseVersion()),
          Tools.evaluateTimestampForTimeGone(service.getLastSeenTimestampMs()), actions);
      // Selected services are marked by a row style; a null set marks none.
      if (selectedServices != null && selectedServices.contains(service.getServiceUuid())) {
        table.getRowFormatter().addStyleName(row, APPStyle.getCss().selectedRow());
      }
    }
  }

  /** Shows the value of each service metric in the service's row, after its actions. */
  @Override
  public void setServiceMetrics(List<SystemMetricResponse> systemMetrics) {
    for (SystemMetricResponse response : systemMetrics) {
      for (ListTable table : entryTables.values()) {
        // The loop starts at 1, so row 0 is never checked. A matching row gets the metric name and
        // its numeric values, or its text values when the numeric list is null, in column 6 after
        // the actions column.
        for (int row = 1; row < table.getRowCount(); row++) {
          if (table.getText(row, 1).equals(response.getQualifierValue())
              && response.getMetric() != null) {
            table.setText(row, 6, response.getMetric().getName() + ": "
                + (response.getMetric().getValuesList() != null
                    ? response.getMetric().getValuesList()
                    : response.getMetric().getTextValuesList()));
          }
        }
      }
    }
  }

  /** Host metrics qualified by host name go to the group of that host. */
  @Override
  public void setHostMetrics(Collection<SystemMetricResponse> systemMetrics) {
    for (SystemMetricResponse response : systemMetrics) {
      // A metric is skipped when no group has its qualifier as key, or when its name gives no host
      // metric kind.
      ServiceListGroupByServer group = groups.get(response.getQualifierValue());
      MetricContants.ServiceHostMetric metric = response.getMetric() == null ? null
          : MetricContants.ServiceHostMetric.fromString(response.getMetric().getName());
      if (group != null && metric != null) {
        group.setHostMetrics(response.getMetric(), metric);
      }
    }
  }

  @Override
  public HandlerRegistration addSelectedEndpointObserver(Observer<String> ob) {
    return selectedEndpointObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addSelectedLogObserver(Observer<String> ob) {
    return selectedLogObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addExpandDetailsObserver(Observer<String> ob) {
    return expandDetailsObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addExpandGroupObserver(Observer<List<String>> ob) {
    return expandGroupObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addDeregisterServiceObserver(Observer<List<String>> ob) {
    return deregisterObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addUploadDumpObserver(Observer<IdAndValue<Integer>> ob) {
    return uploadDumpObservable.registerObserver(ob);
  }

  @Override
  public HandlerRegistration addGroupByObserver(Observer<String> f) {
    return groupByObservable.registerObserver(f);
  }

  @Override
  public HandlerRegistration addCollapseAllObserver(Observer<List<String>> f) {
    return collapseAllObservable.registerObserver(f);
  }

  /** Services by host name, hosts in the order of their first service. */
  static Map<String, List<ServiceDescriptor>> groupByHost(List<ServiceDescriptor> services) {
    Map<String, List<ServiceDescriptor>> byHost = new LinkedHashMap<>();
    for (ServiceDescriptor service : services) {
      List<ServiceDescriptor> list = byHost.get(service.getServiceName());
      if (list == null) {
        list = new ArrayList<>();
        byHost.put(service.getServiceName(), list);
      }
      list.add(service);
    }
    return byHost;
  }

  /**
   * Builds a styled link that sends the given uuid to the observable on each click.
   */
  private static Anchor link(String text, final Observable<String> observable,
      final String uuid) {
    Anchor link = new Anchor(text);
    link.addStyleName(APPStyle.getCss().link());
    link.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        observable.notifyObservers(uuid);
      }
    });
    return link;
  }
}
