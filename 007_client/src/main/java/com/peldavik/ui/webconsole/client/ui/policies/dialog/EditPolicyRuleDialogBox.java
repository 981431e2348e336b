/*
 * Builds a modal dialog that creates a rule from a preset, creates a rule with custom policies, or
 * edits an existing rule. The constructor lays out the general fields, then a scope panel, then a
 * definition panel whose kind follows the action type. On confirm, isValid checks the name, scope
 * and definition in turn. If all pass, getPolicyRule merges the fields into a builder, and
 * observers registered through addUpdatePolicyRule receive the built rule before the dialog hides.
 * isCustomizedDefinition is the single decision point between preset and custom, and both
 * validation and building rely on it.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.client.utils.StringUtil;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Dialog to create or edit a policy rule.
 */
public class EditPolicyRuleDialogBox extends ConfirmationDialogBoxGeneric {
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public static final Resources RES = GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();
  static {
    // Injecting at class load puts the CSS class names into the page before any dialog uses them.
    CSS.ensureInjected();
  }

  private static final boolean ENABLE_RULE_DEFAULT = true;

  /**
   * Names need one or more ASCII letters, digits, underscores or hyphens, so "rule_1-a" passes
   * while "rule 1" and the empty string fail.
   */
  private static final String POLICY_NAME_REGEX = "^[a-zA-Z0-9_-]+$";

  public static final int FIRST_COLUMN_WIDTH = 327;
  public static final int SMALL_BOX_WIDTH = 57;

  private final Observable<PolicyRule> updatePolicyRuleObservable =
      Observable.createObservable();

  /**
   * Null in the two create modes; in EDIT_POLICY it must be non-null, or isCustomizedDefinition
   * throws.
   */
  private PolicyRule policyRule;
  private UserPrivileges userPrivileges;

  private TextBox nameField;
  private TextAreaWithFocus descriptionField;
  private SwitchEntry enableRuleSwitch;

  /**
   * Only the panel matching the definition kind is used; accesses to it and to policiesEditWidget
   * are gated by isCustomizedDefinition.
   */
  private PolicyPresetsSelectionPanel policyPresetsSelectionWidget;
  private PoliciesEditPanel policiesEditWidget;

  private ScopesEditPanel scopeEditPanel;

  /**
   * Chooses the title, the confirm button text and which definition panel is built.
   */
  private PolicyActionKeys.OperationTypePolicy actionType;

  /**
   * @param policyRule null for create.
   * @param policyPresets Policy presets, sorted here by their id
   */
  public EditPolicyRuleDialogBox(PolicyActionKeys.OperationTypePolicy actionType,
      @Nullable PolicyRule policyRule, List<PolicyPreset> policyPresets,
      List<String> targetVolumeNames, UserPrivileges userPrivileges,
      TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.setModal(true);
    this.actionType = actionType;
    this.policyRule = policyRule;
    this.userPrivileges = userPrivileges;
    // Collections.sort reorders the caller's list in place, so the caller sees the id order
    // afterwards; a null list is left unsorted.
    if (policyPresets != null) {
      Collections.sort(policyPresets, new Comparator<PolicyPreset>() {
        @Override
        public int compare(PolicyPreset p1, PolicyPreset p2) {
          return StringUtil.compareAlphanumeric(p1.getId(), p2.getId());
        }
      });
    }

    // The general panel is built first so that its fields, including descriptionField, which
    // hasKeyEventConsumer reads, exist before the later sections.
    addAndSetGeneralPanel(policyRule);

    super.addDialogHeader(MESSAGES.scopeRestrictions(), false);
    scopeEditPanel = new ScopesEditPanel(tenantResolver, volumeResolver);
    scopeEditPanel.setData(policyRule);
    // Adding or removing scope rows changes the dialog's size, so it is re-centered each time.
    scopeEditPanel.addRemoveOrAddEntryObserver(new Observer<Void>() {
      @Override
      public void update(Void event) {
        showCentered();
      }
    });
    super.addDialogEntry(scopeEditPanel);
    super.addDialogEntry(new FlowPanel());

    super.addDialogHeader(MESSAGES.policyDefinition(), false);
    FlowPanel policiesPanel = new FlowPanel();
    super.addDialogEntry(policiesPanel);
    // In the create modes the definition panel starts empty (null rule); in edit mode it is filled
    // from the existing rule.
    switch (actionType) {
    case NEW_PREDEFINED_POLICY:
      super.setText(MESSAGES.createPredefinedTitle());
      super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
      policiesPanel.add(createAndSetPredefinedPolicyWidget(null, policyPresets));
      break;
    case NEW_CUSTOMIZED_POLICY:
      super.setText(MESSAGES.createCustomTitle());
      super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
      policiesPanel.add(createAndSetCustomizablePolicyWidget(null,
          targetVolumeNames));
      break;
    case EDIT_POLICY:
      super.setText(MESSAGES.editTitle());
      super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
      // A rule that has a preset is edited as predefined even if it also has policies. A rule with
      // neither gets no definition panel, and isCustomizedDefinition then throws on confirm.
      if (policyRule != null && policyRule.getPolicyPreset() != null) {
        policyPresetsSelectionWidget =
            new PolicyPresetsSelectionPanel(policyPresets);
        policiesPanel.add(createAndSetPredefinedPolicyWidget(policyRule,
            policyPresets));
      } else if (policyRule != null && policyRule.getPolicies() != null) {
        policiesEditWidget = new PoliciesEditPanel(userPrivileges);
        policiesEditWidget.getElement().getStyle().setMarginTop(
            APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        policiesPanel.add(createAndSetCustomizablePolicyWidget(policyRule,
            targetVolumeNames));
      }
      break;
    // Any other action type aborts construction.
    default:
      throw new IllegalStateException(
          "Unsupported action type: " + actionType);
    }
  }

  /**
   * The returned registration lets a caller detach its observer again.
   */
  public HandlerRegistration addUpdatePolicyRule(
      Observer<PolicyRule> observer) {
    return updatePolicyRuleObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Confirm goes through validation, and the dialog closes only when validation passes.
    saveConfiguration();
  }

  @Override
  protected void processNoClick() {
    // Cancel closes the dialog without notifying observers.
    hide();
  }

  /**
   * See doc in super-class.
   */
  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Returns true if either the scope panel or the description area claims the key code.
    return scopeEditPanel.isKeyEventConsumer(keyCode) ||
        descriptionField.isKeyEventConsumer(keyCode);
  }

  private void addAndSetGeneralPanel(PolicyRule policyRule) {
    nameField = new TextBox();
    nameField.addStyleName(APPStyle.getCss().inputField());
    nameField.addStyleName(CSS.nameField());
    nameField.addKeyDownHandler(new KeyDownHandler() {
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
        }
      }
    });
    super.addDialogEntry(MESSAGES.nameItemTitle(), nameField, 120);

    descriptionField = new TextAreaWithFocus();
    descriptionField.addStyleName(APPStyle.getCss().inputField());
    descriptionField.addStyleName(CSS.descriptionField());
    descriptionField.addKeyDownHandler(new KeyDownHandler() {
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
        }
      }
    });
    super.addDialogEntry(MESSAGES.descriptionItemTitle(), descriptionField,
        120);

    enableRuleSwitch = new SwitchEntry(MESSAGES.enableRuleItemTitle());
    enableRuleSwitch.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    enableRuleSwitch.getElement().getStyle().setMarginBottom(
        APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    // Sets the default first; the value applied further down overrides it in edit mode.
    enableRuleSwitch.setSwitchOn(ENABLE_RULE_DEFAULT);
    super.addDialogEntry("", enableRuleSwitch, 0);

    // The fields are filled only after all three entries are added. A null rule gives an empty
    // name and description and leaves the switch on.
    nameField.setText(policyRule == null ? "" : policyRule.getName());
    descriptionField.setText(policyRule == null ? "" : policyRule.getDescription());
    enableRuleSwitch.setSwitchOn(policyRule == null ? ENABLE_RULE_DEFAULT
        : policyRule.getEnabledAsPrimitive());
  }

  private Widget createAndSetPredefinedPolicyWidget(
      @Nullable PolicyRule policyRule, List<PolicyPreset> policyPresets) {
    // The observer keeps the dialog centered as preset entries are added or removed.
    policyPresetsSelectionWidget = new PolicyPresetsSelectionPanel(policyPresets);
    policyPresetsSelectionWidget.addRemoveOrAddEntryObserver(
        new Observer<Void>() {
          @Override
          public void update(Void event) {
            showCentered();
          }
        });
    // Passing null leaves the selection empty for a new rule.
    policyPresetsSelectionWidget.setData(policyRule);
    return policyPresetsSelectionWidget;
  }

  private Widget createAndSetCustomizablePolicyWidget(
      @Nullable PolicyRule policyRule, List<String> targetVolumeNames) {
    policiesEditWidget = new PoliciesEditPanel(userPrivileges);
    policiesEditWidget.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // The target volume names are handed to the panel together with the rule; for a new rule the
    // rule is null.
    policiesEditWidget.setData(policyRule, targetVolumeNames);
    policiesEditWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {
      @Override
      public void update(Void event) {
        showCentered();
      }
    });
    return policiesEditWidget;
  }

  private PolicyRule getPolicyRule() {
    // toBuilder starts from the edited rule, so properties the dialog does not touch keep their
    // old values; a new rule starts from an empty builder.
    PolicyRule.Builder builder = policyRule == null ? new PolicyRule.Builder()
        : policyRule.toBuilder();
    // The creator is always reset to the logged-in user, even when an existing rule is edited.
    builder.name(nameField.getText())
        .creator(userPrivileges.getLoggedInUser())
        .description(descriptionField.getText())
        .enabled(enableRuleSwitch.getValue());
    builder.scope(scopeEditPanel.getScopes());
    // Exactly one definition kind is kept and the other is nulled explicitly, which matters in
    // edit mode, where toBuilder copied both.
    if (isCustomizedDefinition()) {
      builder.policyPreset(null);
      builder.policies(policiesEditWidget.getPolicies());
    } else {
      builder.policies(null);
      builder.policyPreset(policyPresetsSelectionWidget.getPreset());
    }
    return builder.build();
  }

  private void saveConfiguration() {
    // When validation fails, the dialog stays open, showing the message set by isValid, and no
    // observer is notified.
    if (isValid()) {
      updatePolicyRuleObservable.notifyObservers(getPolicyRule());
      hide();
    }
  }

  private boolean isValid() {
    // Clears any earlier error so that a now-passing form does not keep a stale message.
    setErrorMessage("");
    // Emptiness is checked before the regex, which also rejects an empty name, so that a missing
    // name gets its own message.
    if (Strings.isNullOrEmpty(nameField.getText())) {
      nameField.setFocus(true);
      setErrorMessage(MESSAGES.nameMissing());
      return false;
    }
    if (!nameField.getText().matches(POLICY_NAME_REGEX)) {
      nameField.setFocus(true);
      setErrorMessage(MESSAGES.invalidFormat());
      return false;
    }

    // Checks stop at the first failure, so only one error message shows at a time.
    ValidationResult scopeValidationResult = scopeEditPanel.validate();
    if (!scopeValidationResult.isValid()) {
      setErrorMessage(scopeValidationResult.getInvalidMessage());
      return false;
    }

    boolean isCustomizedDefinition = isCustomizedDefinition();
    // Presence is checked before validate, so a missing preset or missing policies give the "no
    // policies" message rather than a panel-specific one.
    if ((isCustomizedDefinition && policiesEditWidget.getPolicies() == null)
        || (!isCustomizedDefinition
            && policyPresetsSelectionWidget.getPreset() == null)) {
      setErrorMessage(MESSAGES.noPoliciesDefined());
      return false;
    }

    // A chosen preset needs no further validation; only custom policies are validated in detail.
    if (isCustomizedDefinition) {
      ValidationResult policiesValidationResult =
          policiesEditWidget.validate();
      if (!policiesValidationResult.isValid()) {
        setErrorMessage(policiesValidationResult.getInvalidMessage());
        return false;
      }
    }

    return true;
  }

  private boolean isCustomizedDefinition() {
    // The create modes decide by action type alone. Edit mode decides by the stored rule, checking
    // the preset first, so a rule with both a preset and policies counts as predefined.
    switch (actionType) {
    case NEW_PREDEFINED_POLICY:
      return false;
    case NEW_CUSTOMIZED_POLICY:
      return true;
    case EDIT_POLICY:
      if (policyRule == null) {
        throw new IllegalStateException(
            "Unsupported action: policy rule is undefined.");
      } else if (policyRule.getPolicyPreset() != null) {
        return false;
      } else if (policyRule.getPolicies() != null) {
        return true;
      } else {
        throw new IllegalStateException(
            "Unsupported action: policies are undefined.");
      }
    default:
      throw new IllegalStateException(
          "Unsupported action type: " + actionType);
    }
  }

  public interface Resources extends ClientBundle {
    /**
     * The path is resolved relative to this class's package.
     */
    @Source("../css/EditPolicyRuleDialogBox.css")
    Css css();

    public interface Css extends CssResource {
      String nameField();
      String descriptionField();
      String tabPanel();
      String tabContentPanel();
      String section();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Create Rule with Predefined Policy")
    String createPredefinedTitle();

    @DefaultMessage("Create Rule with Custom Policy")
    String createCustomTitle();

    @DefaultMessage("Edit Policy Rule")
    String editTitle();

    @DefaultMessage("Name")
    String nameItemTitle();

    @DefaultMessage("Description")
    String descriptionItemTitle();

    @DefaultMessage("Policy scope restrictions")
    String scopeRestrictions();

    @DefaultMessage("Policies")
    String policiesTabTitle();

    @DefaultMessage("Enable rule")
    String enableRuleItemTitle();

    @DefaultMessage("Policy definition")
    String policyDefinition();

    @DefaultMessage("No policies defined")
    String noPoliciesDefined();

    @DefaultMessage("Policy name is missing")
    String nameMissing();

    @DefaultMessage("Use customized policy (Default: use predefined policy)")
    String policySwitch();

    /**
     * In GWT Messages two single quotes produce one literal quote, so this shows as 'a-zA-Z0-9_-'.
     */
    @DefaultMessage("Invalid format. Use ''a-zA-Z0-9_-'' characters.")
    String invalidFormat();
  }
}
