/*
 * Lists the policy rules fetched from the console service in a table, filtered as the user types,
 * and opens the rule dialog to create or edit a rule. The constructor builds the widgets and calls
 * load, which fetches presets and rules; the rules reply triggers show, which rebuilds the table
 * from the rules field and the current filter text. Saving from the dialog or confirming a
 * deletion sends the change to the service and then calls load again, so the table is rebuilt from
 * server data rather than patched locally. The presets field is only read when a dialog opens.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys.OperationTypePolicy;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The policy rules, filtered by the filter box, with the rule dialog to create and edit rules.
 */
@SuppressWarnings("deprecation")
public class PoliciesScreen extends Composite {
  private final ConsoleContext context;
  private final TextBox filterBox = new TextBox();
  private final ListTable table = new ListTable("Rule", "Scope", "Definition", "Enabled",
      "Creator", "");
  /**
   * Replaced wholesale by each load reply; it starts empty so show can run before the first reply
   * arrives.
   */
  private List<PolicyRule> rules = new ArrayList<>();
  /**
   * Copied into each dialog when it opens, so a dialog opened before the presets reply arrives
   * gets the list as it stood then, which is empty at first.
   */
  private List<PolicyPreset> presets = new ArrayList<>();

  public PoliciesScreen(final ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Policy Rules");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    // Only an informational label; the screen still loads and lists rules as usual.
    if (!context.getUserPrivileges().isPolicyEngineEnabled()) {
      panel.add(new Label("The policy engine is inactive."));
    }
    filterBox.addStyleName(APPStyle.getCss().inputField());
    filterBox.getElement().setPropertyString("placeholder", "Filter");
    filterBox.setTitle(new HTML(PolicyFilter.MESSAGES.filterHelpText()).getText());
    // Every key release re-parses the filter text and rebuilds the table, so the filter applies as
    // the user types with no separate submit step.
    filterBox.addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        show();
      }
    });
    panel.add(filterBox);
    SidebarMenu actions = new SidebarMenu(new Label("Actions \u25BE"),
        new Label("Actions \u25BE")) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // Evaluated each time the menu builds its entries and passed to both entries, so the
        // entries follow the user's current privileges.
        boolean full = isEditable();
        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry(OperationTypePolicy.NEW_PREDEFINED_POLICY,
            "New rule with predefined policy" + SharedMessages.MESSAGES.elipsis(), full));
        entries.add(new MenuEntry(OperationTypePolicy.NEW_CUSTOMIZED_POLICY,
            "New rule with custom policy" + SharedMessages.MESSAGES.elipsis(), full));
        return entries;
      }
    };
    actions.addStyleName(APPStyle.getCss().actionsMenu());
    actions.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        // Both menu entries open the dialog with a null rule, which means a new rule; the cast
        // holds because this menu only holds OperationTypePolicy keys.
        openDialog((OperationTypePolicy) event.getValue(), null);
      }
    });
    panel.add(actions);
    panel.add(table);
    initWidget(panel);
    // Fills the table once the widget exists; without it the screen stays empty until a save or
    // delete triggers a load.
    load();
  }

  private boolean isEditable() {
    // Full access to the policy rules feature gates the Edit and Delete links in each row; any
    // other access level gets the list without them.
    return context.getUserPrivileges().hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES,
        UserPrivileges.AccessType.FULL);
  }

  private void load() {
    // The two requests are sent independently and may return in either order; only the rules reply
    // redraws, since presets are not shown in the table.
    context.getService().getPolicyPresets(context.callback(
        new ConsoleContext.Receiver<ArrayList<PolicyPreset>>() {
          @Override
          public void onResult(ArrayList<PolicyPreset> result) {
            presets = result;
          }
        }));
    context.getService().getPolicyRules(context.callback(
        new ConsoleContext.Receiver<ArrayList<PolicyRule>>() {
          @Override
          public void onResult(ArrayList<PolicyRule> result) {
            rules = result;
            show();
          }
        }));
  }

  private void show() {
    // Rows are rebuilt from scratch on each call, so calling show repeatedly never duplicates
    // rows.
    table.clearRows();
    PolicyFilter filter = PolicyFilter.parseTextFormat(filterBox.getText());
    // The loop variable is final so the Edit and Delete handlers capture the rule of their own
    // row.
    for (final PolicyRule rule : rules) {
      if (!filter.test(rule)) {
        continue;
      }
      FlowPanel links = new FlowPanel();
      if (isEditable()) {
        links.add(link("Edit", new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            openDialog(OperationTypePolicy.EDIT_POLICY, rule);
          }
        }));
        links.add(link("Delete", new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            delete(rule);
          }
        }));
      }
      // The definition column shows "preset <id>" when the rule uses a preset and its raw policy
      // text otherwise; the scope shows the enum name in lower case, e.g. VOLUME becomes "volume".
      table.addRow(rule.getName(), rule.getPriorScope().name().toLowerCase(),
          rule.getPolicyPreset() != null ? "preset " + rule.getPolicyPreset().getId()
              : rule.getPolicies(),
          rule.getEnabledAsPrimitive() ? "yes" : "no", rule.getCreator(), links);
    }
  }

  private void openDialog(OperationTypePolicy action, PolicyRule rule) {
    // The preset list is copied so the dialog works on its own list, unaffected when a later load
    // replaces the presets field.
    EditPolicyRuleDialogBox dialog = new EditPolicyRuleDialogBox(action, rule,
        new ArrayList<>(presets), Collections.<String>emptyList(), context.getUserPrivileges(),
        context.getTenantResolver(), context.getVolumeResolver());
    dialog.addUpdatePolicyRule(new Observer<PolicyRule>() {
      @Override
      public void update(PolicyRule edited) {
        // The dialog reports the edited rule through this observer; it is saved and then
        // everything is reloaded, which covers new and changed rules alike.
        context.getService().savePolicyRule(edited,
            context.callback(new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                load();
              }
            }));
      }
    });
    dialog.showCentered();
  }

  private void delete(PolicyRule rule) {
    // The confirmation dialog takes a set, here holding only this rule's uuid and name.
    Set<IdNamePair> entities = new HashSet<>();
    entities.add(new IdNamePair(rule.getUuid(), rule.getName()));
    new OperationOnListDialogBox(entities, "Delete policy rule",
        "You are about to delete the following policy rule. Are you sure?", "Delete",
        SharedMessages.MESSAGES.cancelButtonText(), "Policy rules", false)
        .addConfirmObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> uuids) {
            // The confirmed strings are copied into a new ArrayList for the service call; on
            // success load refreshes the table.
            context.getService().deletePolicyRules(new ArrayList<>(uuids),
                context.callback(new ConsoleContext.Receiver<Void>() {
                  @Override
                  public void onResult(Void result) {
                    load();
                  }
                }));
          }
        });
  }

  /**
   * Builds the styled action links added to each editable row.
   */
  private static Anchor link(String text, ClickHandler handler) {
    Anchor link = new Anchor(text);
    link.addStyleName(APPStyle.getCss().link());
    link.addClickHandler(handler);
    return link;
  }
}
