/*
 * Lists quota entries in a table and lets a user with full quota access set one resource limit of
 * a volume or tenant. Loading chains three service calls, tenants, then volumes, then quotas, so
 * the tenant and volume resolvers on the context are filled before consumer ids are turned into
 * names. Each rebuild of the table resets the checkbox selection and the kept quota list. The Set
 * quota dialog reads that list to find a consumer's existing entry and keep its other limits. A
 * successful save reloads everything through the same chain.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The quotas of volumes and tenants: usage and limit of each resource the console shows, the
 * fullest one as a bar. A quota is set per consumer and resource; an empty limit removes it.
 */
public class QuotasScreen extends Composite {
  /**
   * Consumer type values as the service uses them. The dialog lists them in this order, and
   * consumerName and processYesClick compare against the same strings.
   */
  private static final String[] CONSUMER_TYPES = {"VOLUME", "TENANT"};

  private final ConsoleContext context;
  private final ListTable table = new ListTable(headers());
  /**
   * Quotas whose checkbox is ticked, in tick order. The action opens the dialog for the first one,
   * and the menu entry is enabled only while at most one is ticked.
   */
  private final Set<Quota> selection = new LinkedHashSet<>();
  /**
   * The quotas of the last load, searched by the dialog for an entry with the same consumer type
   * and id.
   */
  private final List<Quota> quotas = new ArrayList<>();

  public QuotasScreen(final ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Quotas");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    SidebarMenu actions = new SidebarMenu(new Label("Actions \u25BE"),
        new Label("Actions \u25BE")) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        // The enabled flag is worked out from the selection when the entries are generated. It
        // needs at most one ticked quota and full access to the quotas feature, so with none
        // ticked the entry still opens a dialog for a new consumer.
        entries.add(new MenuEntry(OperationTypeVolume.EDIT_QUOTA, "Set quota"
            + SharedMessages.MESSAGES.elipsis(), selection.size() <= 1
            && context.getUserPrivileges().hasAccessToFeature(UserPrivileges.UiFeature.QUOTAS,
                UserPrivileges.AccessType.FULL)));
        return entries;
      }
    };
    actions.addStyleName(APPStyle.getCss().actionsMenu());
    actions.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        // With nothing ticked the dialog gets null and starts empty; otherwise it is filled from
        // the first ticked quota.
        new SetQuotaDialog(selection.isEmpty() ? null : selection.iterator().next())
            .showCentered();
      }
    });
    panel.add(actions);
    panel.add(table);
    initWidget(panel);
    load();
  }

  /**
   * Column order must match show: 0 checkbox, 1 consumer, 2 type, then one column per supported
   * resource type (3, 4 and 5 for the three types), and usage last.
   */
  private static String[] headers() {
    List<String> headers = new ArrayList<>();
    headers.add("");
    headers.add("Consumer");
    headers.add("Type");
    for (QuotaResource.Type type : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {
      headers.add(QuotaUtils.convertResourceTypeToHumanReadable(type));
    }
    headers.add("Usage");
    return headers.toArray(new String[0]);
  }

  /** Tenants and volumes first, so that consumers show by name. */
  private void load() {
    context.getService().getTenants(context.callback(
        new ConsoleContext.Receiver<HashMap<String, String>>() {
          @Override
          public void onResult(HashMap<String, String> tenants) {
            // Tenants are set before volumes are read, and quotas are read last, so both resolvers
            // are filled when consumerName builds names.
            context.getTenantResolver().setTenants(tenants);
            context.getService().getVolumes(context.callback(
                new ConsoleContext.Receiver<ArrayList<VolumeDescriptor>>() {
                  @Override
                  public void onResult(ArrayList<VolumeDescriptor> volumes) {
                    // Cleared before refilling so volumes gone since the last load no longer
                    // resolve.
                    context.getVolumeResolver().clear();
                    for (VolumeDescriptor volume : volumes) {
                      context.getVolumeResolver().addVolume(volume.getVolumeUuid(),
                          volume.getName(), volume.getTenantId());
                    }
                    context.getService().getQuotas(context.callback(
                        new ConsoleContext.Receiver<ArrayList<Quota>>() {
                          @Override
                          public void onResult(ArrayList<Quota> result) {
                            show(result);
                          }
                        }));
                  }
                }));
          }
        }));
  }

  private void show(List<Quota> result) {
    // Rows, selection and kept quotas are reset together because the old checkboxes are thrown
    // away. A stale selection would point the dialog at a quota no longer shown.
    table.clearRows();
    selection.clear();
    quotas.clear();
    quotas.addAll(result);
    for (final Quota quota : result) {
      CheckBox select = new CheckBox();
      select.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          if (event.getValue()) {
            selection.add(quota);
          } else {
            selection.remove(quota);
          }
        }
      });
      // The row starts with the checkbox, the resolved consumer name and the consumer type in
      // lower case, a null type staying null.
      int row = table.addRow(select, consumerName(quota.getConsumerType(), quota.getConsumerId()),
          quota.getConsumerType() == null ? null : quota.getConsumerType().toLowerCase());
      // Resource columns start at 3, right after checkbox, consumer and type. After the loop the
      // counter sits on the usage column.
      int column = 3;
      for (QuotaResource.Type type : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {
        QuotaResource limit = quota.getQuota(type);
        Double usage = quota.getCurrentUsageValue(type);
        // Each cell reads usage / limit, with a dash for unknown usage and "no limit" when the
        // resource has no limit. For FILE_COUNT with usage 1500 and limit 2000 it reads "1500 /
        // 2000".
        table.setText(row, column++, (usage == null ? "\u2014" : format(type, usage)) + " / "
            + (limit == null ? "no limit" : format(type, limit.getValue())));
      }
      StatusBarWidget bar = new StatusBarWidget();
      // The bar shows the quota's highest usage as VolumeUtils works it out, colored by that
      // value.
      VolumeUtils.setQuotaUsageBarByMaxQuotaUsage(bar, VolumeUtils.getMaxQuotaUsage(quota));
      table.setWidget(row, column, bar);
    }
  }

  /**
   * Volume ids become qualified names and tenant ids become tenant names through the context
   * resolvers. Any other type shows the id, or "system" when the id is null or empty.
   */
  private String consumerName(String type, String id) {
    if ("VOLUME".equals(type)) {
      return VolumeUtils.getFullyQualifiedVolumeName(id, context.getTenantResolver(),
          context.getVolumeResolver());
    } else if ("TENANT".equals(type)) {
      return VolumeUtils.determineTenantNameOrReturnId(id, context.getTenantResolver());
    }
    return id == null || id.isEmpty() ? "system" : id;
  }

  /**
   * File counts are shown as whole numbers with the fraction cut off, so 12.7 prints as "12".
   * Every other type goes through the decimal byte formatter.
   */
  private static String format(QuotaResource.Type type, double value) {
    return type == QuotaResource.Type.FILE_COUNT ? String.valueOf((long) value)
        : NumberUnitFormatter.getDecimalBytesFormat().format(value);
  }

  /** Sets one resource's limit of a consumer, keeping the consumer's other limits. */
  private class SetQuotaDialog extends ConfirmationDialogBoxGeneric {
    private final ListBox consumerType = new ListBox();
    private final TextBox consumer = new TextBox();
    private final ListBox resource = new ListBox();
    private final TextBox limit = new TextBox();

    /**
     * Preselects the consumer type and id of the given quota. With null, or a type not in
     * CONSUMER_TYPES, the type list keeps its default choice and, for null, the consumer field
     * stays empty.
     */
    SetQuotaDialog(Quota selected) {
      setText("Set quota");
      for (String type : CONSUMER_TYPES) {
        consumerType.addItem(type.toLowerCase(), type);
        if (selected != null && type.equals(selected.getConsumerType())) {
          consumerType.setSelectedIndex(consumerType.getItemCount() - 1);
        }
      }
      for (QuotaResource.Type type : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {
        // Each item's value is the enum name, which processYesClick turns back into the type with
        // valueOf.
        resource.addItem(QuotaUtils.convertResourceTypeToHumanReadable(type), type.name());
      }
      if (selected != null) {
        consumer.setText(selected.getConsumerId());
      }
      consumer.addStyleName(APPStyle.getCss().inputField());
      limit.addStyleName(APPStyle.getCss().inputField());
      addDialogEntry("Consumer type", consumerType, 120);
      addDialogEntry("Volume or tenant (name or id)", consumer, 120);
      addDialogEntry("Resource", resource, 120);
      addDialogEntry("Limit (bytes or files; empty: none)", limit, 120);
      getConfirmButton().setText(SharedMessages.MESSAGES.save());
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
      return false;
    }

    @Override
    protected void processYesClick() {
      String type = consumerType.getSelectedValue();
      String name = consumer.getText().trim();
      // The typed text is looked up as a volume or tenant name. When no match is found the text
      // itself is used as the id, so an id can be typed directly.
      String id = "VOLUME".equals(type) ? context.getVolumeResolver().findVolumeUuid(name)
          : context.getTenantResolver().findTenantId(name);
      id = id == null ? name : id;
      // An empty field is refused before anything is sent.
      if (id.isEmpty()) {
        setErrorMessage("Please name the volume or tenant.");
        return;
      }
      QuotaResource.Type resourceType = QuotaResource.Type.valueOf(resource.getSelectedValue());
      Quota existing = null;
      // Finds the loaded quota of this consumer; if several match, the last one wins.
      for (Quota quota : quotas) {
        if (type.equals(quota.getConsumerType()) && id.equals(quota.getConsumerId())) {
          existing = quota;
        }
      }
      // The new limit list starts with the consumer's other limits. Any old limit of the chosen
      // resource is dropped, so it is replaced rather than doubled.
      List<QuotaResource> limits = new ArrayList<>();
      if (existing != null) {
        for (QuotaResource other : existing.getLimits()) {
          if (other.getType() != resourceType) {
            limits.add(other);
          }
        }
      }
      // A number adds the new limit. An empty field leaves the chosen resource out, which removes
      // its limit: an entry with disk and file count limits, saved with an empty file count field,
      // keeps only the disk limit. An empty field with no existing entry has nothing to remove and
      // is refused.
      if (!limit.getText().trim().isEmpty()) {
        try {
          limits.add(new QuotaResource(resourceType, Double.parseDouble(limit.getText().trim())));
        } catch (NumberFormatException e) {
          setErrorMessage("Please enter the limit as a number.");
          return;
        }
      } else if (existing == null) {
        setErrorMessage("Please enter a limit.");
        return;
      }
      // The dialog closes before the call returns. On success a notice shows and the whole screen
      // reloads, which rebuilds rows and clears the selection.
      hide();
      // An existing entry keeps its id and tenant id so the service gets the same entry back. A
      // new consumer sends null for both.
      context.getService().setQuota(new Quota(existing == null ? null : existing.getId(), type, id,
              existing == null ? null : existing.getTenantId(), limits,
              new ArrayList<QuotaResource>()),
          context.callback(new ConsoleContext.Receiver<Void>() {
            @Override
            public void onResult(Void result) {
              context.getNotificationBar().showInfo("Quota set.");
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
