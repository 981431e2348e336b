/*
 * Lists all volumes with a checkbox per row and offers create, delete and analyze actions from a
 * menu. load fetches the tenants first and the volumes second, and show rebuilds the table, the
 * selection, the uuid-to-volume map and the shared volume resolver from scratch. The actions read
 * the checked uuids: delete asks for confirmation in a dialog and then reloads, and analyze starts
 * a query and opens a dialog that polls the query's progress through the service.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The volumes with their actions: create, delete and analyze (a query whose progress and report
 * the query dialog shows).
 */
public class VolumesScreen extends Composite {
  private final ConsoleContext context;
  /**
   * The first column has an empty header because it holds the selection checkboxes.
   */
  private final ListTable table = new ListTable("", "Volume", "Tenant", "UUID", "Created",
      "Buckets", "Replicas");
  /**
   * This set holds the uuids of the checked rows. A LinkedHashSet keeps the order in which rows
   * were checked, and analysis receives the uuids in that order.
   */
  private final Set<String> selection = new LinkedHashSet<>();
  /**
   * This map is filled and cleared together with the selection, so every selected uuid has an
   * entry here and the delete dialog can look up its name.
   */
  private final Map<String, VolumeDescriptor> volumes = new HashMap<>();

  public VolumesScreen(final ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Volumes");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    SidebarMenu actions = new SidebarMenu(new Label("Actions \u25BE"),
        new Label("Actions \u25BE")) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // This method reads the privileges and the selection each time it runs. Create needs FULL
        // access. Delete needs FULL access and at least one checked row. Analyze needs only a
        // checked row, and the third MenuEntry argument carries these conditions.
        boolean full = context.getUserPrivileges().hasAccessToFeature(
            UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL);
        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry(OperationTypeVolume.CREATE_VOLUME, "Create volume"
            + SharedMessages.MESSAGES.elipsis(), full));
        entries.add(new MenuEntry(OperationTypeVolume.DELETE_VOLUME, "Delete volumes"
            + SharedMessages.MESSAGES.elipsis(), full && !selection.isEmpty()));
        entries.add(new MenuEntry(OperationTypeVolume.ANALYZE_VOLUME_QUERY, "Analyze volumes",
            !selection.isEmpty()));
        return entries;
      }
    };
    actions.addStyleName(APPStyle.getCss().actionsMenu());
    actions.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        processAction(event.getValue());
      }
    });
    panel.add(actions);
    panel.add(table);
    initWidget(panel);
    load();
  }

  /**
   * The tenants are stored in the resolver before the volumes are requested, so tenant names can
   * be resolved when show builds the rows.
   */
  private void load() {
    context.getService().getTenants(context.callback(
        new ConsoleContext.Receiver<HashMap<String, String>>() {
          @Override
          public void onResult(HashMap<String, String> tenants) {
            context.getTenantResolver().setTenants(tenants);
            context.getService().getVolumes(context.callback(
                new ConsoleContext.Receiver<ArrayList<VolumeDescriptor>>() {
                  @Override
                  public void onResult(ArrayList<VolumeDescriptor> result) {
                    show(result);
                  }
                }));
          }
        }));
  }

  /**
   * Everything derived from the previous list is reset first: the rows, the checked uuids, the map
   * and the shared volume resolver. Because of this no stale uuid can be selected after a reload.
   */
  private void show(List<VolumeDescriptor> result) {
    table.clearRows();
    selection.clear();
    volumes.clear();
    context.getVolumeResolver().clear();
    // All volumes are registered with the resolver before any row is built, so code that resolves
    // volume names can see the complete list.
    for (VolumeDescriptor volume : result) {
      context.getVolumeResolver().addVolume(volume.getVolumeUuid(), volume.getName(),
          volume.getTenantId());
    }
    for (final VolumeDescriptor volume : result) {
      volumes.put(volume.getVolumeUuid(), volume);
      CheckBox select = new CheckBox();
      select.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          // Checking a box adds its uuid to the selection and unchecking removes it; the set
          // ignores duplicates.
          if (event.getValue()) {
            selection.add(volume.getVolumeUuid());
          } else {
            selection.remove(volume.getVolumeUuid());
          }
        }
      });
      StringBuilder buckets = new StringBuilder();
      for (String bucket : volume.getBucketNames()) {
        // The separator is written only before the second and later names, so the buckets "a" and
        // "b" give "a, b", and a volume with no buckets gives an empty cell.
        buckets.append(buckets.length() == 0 ? "" : ", ").append(bucket);
      }
      // Volumes that have an erasure request get " (erasing)" appended to their name.
      table.addRow(select, volume.getName() + (volume.isErasureRequested() ? " (erasing)" : ""),
          VolumeUtils.determineTenantNameOrReturnId(volume.getTenantId(),
              context.getTenantResolver()),
          volume.getVolumeUuid(), Tools.formatToDateMedium(volume.getCreationTimestampMs()),
          buckets.toString(), volume.getReplicaCount());
    }
  }

  private void processAction(MenuKey key) {
    if (key == OperationTypeVolume.CREATE_VOLUME) {
      new CreateVolumeDialog().showCentered();
    } else if (key == OperationTypeVolume.DELETE_VOLUME) {
      // The dialog gets id–name pairs in a hash set, which does not keep the order in which rows
      // were checked.
      Set<IdNamePair> entities = new HashSet<>();
      for (String uuid : selection) {
        entities.add(new IdNamePair(uuid, volumes.get(uuid).getName()));
      }
      new OperationOnListDialogBox(entities, "Delete volumes",
          "You are about to delete the following volumes with all their files. Are you sure?",
          "Delete", SharedMessages.MESSAGES.cancelButtonText(), "Volumes", true)
          .addConfirmObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> confirmed) {
              // Only the ids the user confirmed are deleted, sent as a new list. The reload
              // afterwards also clears the selection.
              context.getService().deleteVolumes(new ArrayList<>(confirmed),
                  context.callback(new ConsoleContext.Receiver<Void>() {
                    @Override
                    public void onResult(Void result) {
                      load();
                    }
                  }));
            }
          });
    } else if (key == OperationTypeVolume.ANALYZE_VOLUME_QUERY) {
      // The selection is copied into a new list before it is sent, and the returned query id opens
      // the progress dialog.
      context.getService().startVolumeAnalysis(new ArrayList<>(selection),
          context.callback(new ConsoleContext.Receiver<String>() {
            @Override
            public void onResult(String queryId) {
              showQueryDialog(queryId);
            }
          }));
    }
  }

  private void showQueryDialog(String queryId) {
    final QueryDialog dialog = new QueryDialog(QueryDialog.QueryType.ANALYZE_VOLUME, queryId);
    // The same observer serves both the dialog's progress requests and the first request made
    // below, and each response is passed to the dialog through setData.
    final Observer<String> requestProgress = new Observer<String>() {
      @Override
      public void update(String id) {
        context.getService().getQueryProgress(id, context.callback(
            new ConsoleContext.Receiver<GetQueryProgress>() {
              @Override
              public void onResult(GetQueryProgress progress) {
                dialog.setData(progress);
              }
            }));
      }
    };
    dialog.addRequestQueryProgress(requestProgress);
    dialog.addCancelQuery(new Observer<String>() {
      @Override
      public void update(String id) {
        context.getService().cancelQuery(id, context.callback(
            new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                context.getNotificationBar().showInfo("The query was cancelled.");
              }
            }));
      }
    });
    dialog.showCentered();
    // Calling the observer once right after showing the dialog fetches the first progress at once
    // instead of waiting for the dialog to ask for it.
    requestProgress.update(queryId);
  }

  /**
   * This is an inner class, so it uses the screen's context and calls the screen's load after a
   * volume is created.
   */
  private class CreateVolumeDialog extends ConfirmationDialogBoxGeneric {
    private final TextBox name = new TextBox();

    CreateVolumeDialog() {
      setText("Create volume");
      name.addStyleName(APPStyle.getCss().inputField());
      addDialogEntry("Name", name, 80);
      getConfirmButton().setText(SharedMessages.MESSAGES.create());
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
      return false;
    }

    @Override
    protected void processYesClick() {
      // A blank or whitespace-only name keeps the dialog open and shows an error instead of
      // sending a request.
      if (name.getText().trim().isEmpty()) {
        setErrorMessage("Please enter a name.");
        return;
      }
      // The dialog is hidden before the request is sent. The trimmed name is what gets sent, so "
      // data " creates "data".
      hide();
      context.getService().createVolume(name.getText().trim(),
          context.callback(new ConsoleContext.Receiver<String>() {
            @Override
            public void onResult(String uuid) {
              // The new uuid is shown to the user, and the list is reloaded so the new volume
              // appears.
              context.getNotificationBar().showInfo("Volume created: " + uuid);
              load();
            }
          }));
    }

    @Override
    protected void processNoClick() {
      hide();
    }
  }
}
