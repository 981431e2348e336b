/*
 * Edits a rule's scope restrictions as rows, each a tenant or volume type with a comma-separated
 * list of names or ids. setData turns the rule's scope ids into names through the resolvers for
 * display, and getScopes turns the typed entries back into ids, keeping an entry as typed when no
 * match is found. Adding or removing a row updates scopeRows, the rows panel and the "no
 * restrictions" label together and notifies observers registered with addRemoveOrAddEntryObserver.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits where a rule applies: without restrictions everywhere, else only to the tenants or
 * volumes listed (names or ids, separated by commas).
 */
public class ScopesEditPanel extends Composite {
  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();
  private final TenantResolver tenantResolver;
  private final VolumeResolver volumeResolver;
  private final FlowPanel rows = new FlowPanel();
  private final Label globalLabel = new Label("No restrictions: the rule applies everywhere.");
  /**
   * Parallels the widgets in rows; getScopes and validate read this list, not the panel.
   */
  private final List<ScopeRow> scopeRows = new ArrayList<>();

  private class ScopeRow extends Composite {
    private final ListBox type = new ListBox();
    private final TextBoxWithFocus values = new TextBoxWithFocus();

    ScopeRow(PolicyRule.ScopeType scopeType, String text) {
      FlowPanel panel = new FlowPanel();
      panel.addStyleName(APPStyle.getCss().scopeRow());
      // The item values are ScopeType names so getType can turn the selection back into the enum
      // with valueOf.
      type.addItem("Tenants", PolicyRule.ScopeType.TENANT.name());
      type.addItem("Volumes", PolicyRule.ScopeType.VOLUME.name());
      // Any type other than VOLUME selects Tenants.
      type.setSelectedIndex(scopeType == PolicyRule.ScopeType.VOLUME ? 1 : 0);
      values.addStyleName(APPStyle.getCss().inputField());
      values.setText(text);
      Anchor remove = new Anchor("Remove");
      remove.addStyleName(APPStyle.getCss().link());
      remove.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // The row removes itself from both the list and the panel, then refreshes the label;
          // skipping either step would leave the two out of step.
          scopeRows.remove(ScopeRow.this);
          rows.remove(ScopeRow.this);
          updateGlobalLabel();
          removeOrAddEntryObservable.notifyObservers(null);
        }
      });
      panel.add(type);
      panel.add(values);
      panel.add(remove);
      initWidget(panel);
    }

    PolicyRule.ScopeType getType() {
      return PolicyRule.ScopeType.valueOf(type.getSelectedValue());
    }

    List<String> getEntries() {
      List<String> entries = new ArrayList<>();
      // E.g. " a, ,b" gives ["a", "b"]: entries are trimmed and empty ones dropped.
      for (String entry : values.getText().split(",")) {
        if (!entry.trim().isEmpty()) {
          entries.add(entry.trim());
        }
      }
      return entries;
    }
  }

  public ScopesEditPanel(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    FlowPanel panel = new FlowPanel();
    globalLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
    panel.add(globalLabel);
    panel.add(rows);
    Button add = new Button("Add restriction");
    add.addStyleName(APPStyle.getCss().secondaryButton());
    add.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // A new restriction starts as an empty tenant row, which validate rejects until an entry
        // is typed.
        addRow(PolicyRule.ScopeType.TENANT, "");
        removeOrAddEntryObservable.notifyObservers(null);
      }
    });
    panel.add(add);
    initWidget(panel);
  }

  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /** Shows the rule's scopes by name where the names are known; a new rule (null) has none. */
  public void setData(PolicyRule policyRule) {
    rows.clear();
    scopeRows.clear();
    if (policyRule != null) {
      for (PolicyRule.Scope scope : policyRule.getScope()) {
        StringBuilder text = new StringBuilder();
        for (String id : scope.getIds()) {
          // Ids the resolver has no name for are shown as the raw id.
          String name = scope.getType() == PolicyRule.ScopeType.VOLUME
              ? volumeResolver.getVolumeName(id) : tenantResolver.getTenantName(id);
          text.append(text.length() == 0 ? "" : ", ").append(name == null ? id : name);
        }
        // A GLOBAL scope gets no row; its text is built but not used, and having no rows is what
        // shows the global label.
        if (scope.getType() != PolicyRule.ScopeType.GLOBAL) {
          addRow(scope.getType(), text.toString());
        }
      }
    }
    updateGlobalLabel();
  }

  /** The restrictions, names turned into ids where the names are known. */
  public List<PolicyRule.Scope> getScopes() {
    List<PolicyRule.Scope> scopes = new ArrayList<>();
    for (ScopeRow row : scopeRows) {
      List<String> ids = new ArrayList<>();
      for (String entry : row.getEntries()) {
        // Each entry is looked up by name, e.g. a typed volume name becomes its uuid, while an
        // entry with no match, such as an id, is sent unchanged.
        String id = row.getType() == PolicyRule.ScopeType.VOLUME
            ? volumeResolver.findVolumeUuid(entry) : tenantResolver.findTenantId(entry);
        ids.add(id == null ? entry : id);
      }
      // One Scope per row, in row order; no rows gives an empty list.
      scopes.add(new PolicyRule.Scope(row.getType(), ids));
    }
    return scopes;
  }

  /** Every restriction must name at least one tenant or volume. */
  public ValidationResult validate() {
    for (ScopeRow row : scopeRows) {
      // A row whose text is empty or only commas and spaces fails.
      if (row.getEntries().isEmpty()) {
        return ValidationResult.invalid("A scope restriction names no "
            + (row.getType() == PolicyRule.ScopeType.VOLUME ? "volume" : "tenant") + ".");
      }
    }
    return ValidationResult.valid();
  }

  /** No field of this panel needs Enter or Escape. */
  public boolean isKeyEventConsumer(int keyCode) {
    return false;
  }

  private void addRow(PolicyRule.ScopeType type, String text) {
    ScopeRow row = new ScopeRow(type, text);
    scopeRows.add(row);
    rows.add(row);
    updateGlobalLabel();
  }

  private void updateGlobalLabel() {
    // The label shows only while no row exists.
    globalLabel.setVisible(scopeRows.isEmpty());
  }
}
