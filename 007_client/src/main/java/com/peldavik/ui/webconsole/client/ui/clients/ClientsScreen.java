/*
 * Lists clients in a table with one checkbox per row; ticking a box puts that client's uuid into
 * selection. load() refills the table and the uuid-to-Client map and empties the selection, all
 * together. The Actions menu hands a copy of the selection to ClientActionProcessor, which was
 * given the same clients map at construction. When the processor reports uuids to deregister, the
 * screen sends them to deregisterServices and reloads on success.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionKeys.OperationTypeClient;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The clients (mounts) with their actions: open a client's status page, deregister unavailable
 * clients.
 */
public class ClientsScreen extends Composite {
  private final ConsoleContext context;
  private final ClientActionProcessor processor = new ClientActionProcessor();
  private final ListTable table = new ListTable("", "Client", "Host", "State", "Version",
      "Last seen");
  /**
   * Uuids of ticked clients, in the order they were ticked.
   */
  private final Set<String> selection = new LinkedHashSet<>();
  /**
   * Clients from the last load, keyed by uuid; each load clears and refills this map in place and
   * never replaces the object.
   */
  private final Map<String, Client> clients = new HashMap<>();

  public ClientsScreen(final ConsoleContext context) {
    this.context = context;
    processor.setProcessor(clients);
    processor.addDeregisterClientObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> uuids) {
        // The reported uuids are sent as a new ArrayList; a successful reply reloads the table,
        // which also empties the selection.
        context.getService().deregisterServices(new ArrayList<>(uuids),
            context.callback(new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                load();
              }
            }));
      }
    });
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Clients");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    SidebarMenu actions = new SidebarMenu(new Label("Actions \u25BE"),
        new Label("Actions \u25BE")) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        // The status page is for a single client, so this entry is enabled only when exactly one
        // client is selected.
        entries.add(new MenuEntry(OperationTypeClient.GO_TO_STATUS_SERVER,
            ClientActionProcessor.MESSAGES.openStatusPage(), selection.size() == 1));
        // "s" is appended to the message to make the label plural; deregistering needs at least
        // one selected client and full access to the clients feature.
        entries.add(new MenuEntry(OperationTypeClient.DEREGISTER,
            ClientActionProcessor.MESSAGES.deregisterClient() + "s",
            !selection.isEmpty() && context.getUserPrivileges().hasAccessToFeature(
                UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL)));
        return entries;
      }
    };
    actions.addStyleName(APPStyle.getCss().actionsMenu());
    actions.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        // A copy is passed so that the processor's set does not change when a later load clears
        // the selection.
        processor.processAction(event.getValue(), new LinkedHashSet<>(selection));
      }
    });
    panel.add(actions);
    panel.add(table);
    initWidget(panel);
    load();
  }

  private void load() {
    context.getService().getClients(context.callback(
        new ConsoleContext.Receiver<ArrayList<Client>>() {
          @Override
          public void onResult(ArrayList<Client> result) {
            // All three collections are reset before the refill; duplicate uuids in the result
            // would give two rows but only one map entry, the later one.
            table.clearRows();
            selection.clear();
            clients.clear();
            for (final Client client : result) {
              clients.put(client.getClientUuid(), client);
              CheckBox select = new CheckBox();
              select.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                @Override
                public void onValueChange(ValueChangeEvent<Boolean> event) {
                  if (event.getValue()) {
                    selection.add(client.getClientUuid());
                  } else {
                    selection.remove(client.getClientUuid());
                  }
                }
              });
              // The version cell falls back to the Tools placeholder when the release version is
              // empty.
              table.addRow(select, client.getClientUuid(), client.getService().getServiceName(),
                  client.getService().isAvailable() ? "available" : "unavailable",
                  Tools.getNonEmptyStringOrPlaceholder(client.getService().getReleaseVersion()),
                  Tools.evaluateTimestampForTimeGone(
                      client.getService().getLastSeenTimestampMs()));
            }
          }
        }));
  }
}
