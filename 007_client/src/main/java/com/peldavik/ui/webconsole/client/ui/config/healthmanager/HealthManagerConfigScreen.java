/*
 * Two policy editors share one Save button and are filled by two independent requests in load(),
 * which runs at construction and after each successful save. Without full access to the config
 * feature, both editors are read-only and Save is hidden. Save sends both policies in one call as
 * soon as either editor reports changes.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.EnforcePlacementPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RecodePolicyTable;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.shared.healthmanager.EnforcePlacementPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RecodePolicy;

/**
 * The health manager policies the console edits: placement enforcement and recoding.
 */
public class HealthManagerConfigScreen extends Composite {
  /**
   * Both editors get the same two widths.
   */
  private static final int VALUES_WIDTH = 120;
  private static final int TABLE_WIDTH = 760;

  private final ConsoleContext context;
  private final EnforcePlacementPolicyTable placement =
      new EnforcePlacementPolicyTable(VALUES_WIDTH, TABLE_WIDTH);
  private final RecodePolicyTable recode = new RecodePolicyTable(VALUES_WIDTH, TABLE_WIDTH);

  public HealthManagerConfigScreen(final ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Health Manager");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    panel.add(placement);
    panel.add(recode);
    // Read-only unless the user has full CONFIG access; this one flag sets both editors and
    // whether the Save button is visible.
    boolean readOnly = !context.getUserPrivileges().hasAccessToFeature(
        UserPrivileges.UiFeature.CONFIG, UserPrivileges.AccessType.FULL);
    placement.setReadOnly(readOnly);
    recode.setReadOnly(readOnly);
    Button save = new Button(SharedMessages.MESSAGES.save());
    save.addStyleName(APPStyle.getCss().primaryButton());
    save.setVisible(!readOnly);
    save.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // When neither editor has changes, the click does nothing and sends no request.
        if (!placement.hasChanges() && !recode.hasChanges()) {
          return;
        }
        // Both policies are sent even when only one changed; for example, editing only recoding
        // still resends the placement policy as its editor currently holds it.
        context.getService().setHealthManagerPolicies(placement.getPolicy(), recode.getPolicy(),
            context.callback(new ConsoleContext.Receiver<Void>() {
              @Override
              public void onResult(Void result) {
                context.getNotificationBar().showInfo("Health manager policies saved.");
                load();
              }
            }));
      }
    });
    panel.add(save);
    initWidget(panel);
    load();
  }

  private void load() {
    // The two replies may arrive in either order; each fills only its own editor, so one may show
    // new data while the other still waits.
    context.getService().getEnforcePlacementPolicy(context.callback(
        new ConsoleContext.Receiver<EnforcePlacementPolicy>() {
          @Override
          public void onResult(EnforcePlacementPolicy policy) {
            placement.setData(policy);
          }
        }));
    context.getService().getRecodePolicy(context.callback(
        new ConsoleContext.Receiver<RecodePolicy>() {
          @Override
          public void onResult(RecodePolicy policy) {
            recode.setData(policy);
          }
        }));
  }
}
