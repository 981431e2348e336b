/*
 * Edits a rule's own policies as a list of PolicyWidget boxes, one per "name { settings }" block.
 * setData splits the rule's policy text with PolicyTextParser and creates a widget per block; the
 * add button and each widget's remove link change policyWidgets and the displayed group together
 * and notify observers registered through addRemoveOrAddEntryObserver. getPolicies joins the
 * widgets' text back into one string, and validate checks each widget in turn. The panel is
 * editable only with full access to policy rules, which also decides whether widgets get a remove
 * link and an add list.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the own policies of a rule: one {@link PolicyWidget} per policy, and a list to add more.
 */
public class PoliciesEditPanel extends Composite {
  /** The policies a rule can set (fields of the API's Policies message). */
  static final String[] POLICY_NAMES = {"file_redundancy", "file_recode",
      "file_tag_based_placement", "timestamp_update_policy", "volume_encryption"};

  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();
  /**
   * Kept in display order and in step with group, so getPolicies emits the policies in the order
   * shown.
   */
  private final List<PolicyWidget> policyWidgets = new ArrayList<>();
  private final PolicyWidgetGroup group = new PolicyWidgetGroup("Policies", true);
  private final Label volumesHint = new Label();
  private final boolean editable;

  public PoliciesEditPanel(UserPrivileges userPrivileges) {
    // Read once here; every widget added later takes the same flag.
    editable = userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES,
        UserPrivileges.AccessType.FULL);
    FlowPanel panel = new FlowPanel();
    panel.add(group);
    if (editable) {
      FlowPanel addPanel = new FlowPanel();
      final ListBox names = new ListBox();
      for (String name : POLICY_NAMES) {
        names.addItem(name);
      }
      Button add = new Button(SharedMessages.MESSAGES.add());
      add.addStyleName(APPStyle.getCss().secondaryButton());
      add.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Adds an empty policy of the chosen name; nothing stops the same name being added
          // twice, which then yields two blocks of that name.
          addPolicy(names.getSelectedValue(), "");
          // Observers are told that the set of entries changed.
          removeOrAddEntryObservable.notifyObservers(null);
        }
      });
      addPanel.add(names);
      addPanel.add(add);
      group.addWidget(addPanel);
    }
    volumesHint.addStyleName(APPStyle.getCss().label12_16_R_g());
    panel.add(volumesHint);
    initWidget(panel);
  }

  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /** Shows the rule's policies (none for a new rule) and the volumes the rule applies to. */
  public void setData(PolicyRule policyRule, List<String> targetVolumeNames) {
    // Both the displayed widgets and the list are reset so the policies of a previously shown rule
    // never linger.
    group.clearPolicyWidgets();
    policyWidgets.clear();
    if (policyRule != null) {
      // Each pair is {name, settings}; a rule with null policies produces no widgets.
      for (String[] policy : PolicyTextParser.split(policyRule.getPolicies())) {
        addPolicy(policy[0], policy[1]);
      }
    }
    boolean hasVolumes = targetVolumeNames != null && !targetVolumeNames.isEmpty();
    volumesHint.setVisible(hasVolumes);
    if (hasVolumes) {
      StringBuilder text = new StringBuilder("Applies to volumes: ");
      for (int i = 0; i < targetVolumeNames.size(); i++) {
        // E.g. ["a", "b"] gives "Applies to volumes: a, b"; a null or empty list hides the hint
        // instead.
        text.append(i == 0 ? "" : ", ").append(targetVolumeNames.get(i));
      }
      volumesHint.setText(text.toString());
    }
  }

  private void addPolicy(String name, String settings) {
    PolicyWidget widget = new PolicyWidget(name, settings, editable);
    widget.addRemoveObserver(new Observer<PolicyWidget>() {
      @Override
      public void update(PolicyWidget removed) {
        // Removed from the list and the group together, keeping the two in step.
        policyWidgets.remove(removed);
        group.removePolicyWidget(removed);
        removeOrAddEntryObservable.notifyObservers(null);
      }
    });
    policyWidgets.add(widget);
    group.addPolicyWidget(widget);
  }

  /** The policies in protobuf text format, or null when there is none. */
  public String getPolicies() {
    // Null, not an empty string, when no policy is left.
    if (policyWidgets.isEmpty()) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    for (PolicyWidget widget : policyWidgets) {
      // Blocks are separated by newlines, e.g. "file_redundancy { redundancy: EC }\nfile_recode {
      // }" for a second, empty policy.
      text.append(text.length() == 0 ? "" : "\n").append(widget.getText());
    }
    return text.toString();
  }

  public ValidationResult validate() {
    // Stops at the first invalid widget, so only its message is returned.
    for (PolicyWidget widget : policyWidgets) {
      ValidationResult result = widget.validate();
      if (!result.isValid()) {
        return result;
      }
    }
    return ValidationResult.valid();
  }

  public boolean isKeyEventConsumer(int keyCode) {
    // True as soon as any widget's settings area wants the key.
    for (PolicyWidget widget : policyWidgets) {
      if (widget.isKeyEventConsumer(keyCode)) {
        return true;
      }
    }
    return false;
  }
}
