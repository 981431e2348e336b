/*
 * Offers the presets in a list box with an empty first item for "no preset", and shows the
 * selected preset's policies read-only. The offered list mirrors the list box items shifted by one
 * because of that empty item, so getPreset maps the selected index back to a preset. setData
 * rebuilds both for a rule, and a user's selection change redraws the policies and notifies
 * observers.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyWidget;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the preset of a rule and shows the policies it sets. Deprecated presets are offered
 * only when the rule already uses them.
 */
public class PolicyPresetsSelectionPanel extends Composite {
  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();
  private final List<PolicyPreset> presets;
  /**
   * Entry i of offered is list box item i + 1.
   */
  private final List<PolicyPreset> offered = new ArrayList<>();
  private final ListBox listBox = new ListBox();
  private final PolicyWidgetGroup policies = new PolicyWidgetGroup("Preset policies", false);

  public PolicyPresetsSelectionPanel(List<PolicyPreset> presets) {
    // A null list is treated as no presets.
    this.presets = presets == null ? new ArrayList<PolicyPreset>() : presets;
    FlowPanel panel = new FlowPanel();
    panel.add(listBox);
    panel.add(policies);
    listBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        showPolicies();
        removeOrAddEntryObservable.notifyObservers(null);
      }
    });
    initWidget(panel);
    // Fills the list once before any rule is given, so the panel starts without a chosen preset.
    setData(null);
  }

  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /** Selects the rule's preset; a new rule (null) starts without a selection. */
  public void setData(PolicyRule policyRule) {
    String selectedId = policyRule == null || policyRule.getPolicyPreset() == null ? null
        : policyRule.getPolicyPreset().getId();
    listBox.clear();
    offered.clear();
    listBox.addItem("");
    for (PolicyPreset preset : presets) {
      // Deprecated presets are skipped unless they are this rule's preset, so an existing rule
      // still shows its choice.
      if (!preset.isDeprecated() || preset.getId().equals(selectedId)) {
        offered.add(preset);
        listBox.addItem(preset.getId() + (preset.isDeprecated() ? " (deprecated)" : ""));
        if (preset.getId().equals(selectedId)) {
          // After the add, offered.size() is the index of the item just added: with the empty item
          // at 0, the second offered preset is item 2.
          listBox.setSelectedIndex(offered.size());
        }
      }
    }
    showPolicies();
  }

  /** Null while no preset is selected. */
  public PolicyPreset getPreset() {
    int index = listBox.getSelectedIndex();
    // Index 0 (the empty item) and -1 (no selection) both mean no preset.
    return index <= 0 ? null : offered.get(index - 1);
  }

  private void showPolicies() {
    policies.clearPolicyWidgets();
    PolicyPreset preset = getPreset();
    if (preset != null) {
      for (String[] policy : PolicyTextParser.split(preset.getPolicies())) {
        // Created with editable false, so these boxes are read-only and have no remove link.
        policies.addPolicyWidget(new PolicyWidget(policy[0], policy[1], false));
      }
    }
  }
}
