/*
 * Edits the placement policy in a PolicyTable: an enable checkbox, a maintenance-window switch, an
 * on-demand switch with a notice row, and an interval switch that shows or hides a time box.
 * setData loads a policy, or the defaults when it is null, and keeps it in data. hasChanges
 * compares the widgets with that stored policy, or with the defaults while data is null. getPolicy
 * builds a fresh policy from the widgets. Until setData is called, data stays null, so both
 * methods behave as if defaults were loaded.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.healthmanager.EnforcePlacementPolicy;

import java.util.Objects;

public class EnforcePlacementPolicyTable extends Composite implements HasPolicyTable<EnforcePlacementPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Placement")
        @Description("Title")
        String placementPolicy();

        @DefaultMessage("Regularly run ENFORCE_PLACEMENT tasks to ensure that files and volumes are placed according to their policies.")
        @Description("Item notice")
        String placementPolicyNote();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks on demand")
        String onDemand();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks when files are not conforming to their failure domain placement policy")
        String enableOnDemandNotice();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks periodically")
        String enableInterval();

        @DefaultMessage("Time between a successful ENFORCE_PLACEMENT and the scheduling of a new task (default: {0})")
        @Description("Item notice")
        String intervalInSecPlacementNote(String interval);
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Read once and shared by setDefaults, by hasChanges when no policy is stored, and by the
     * interval notice text.
     */
    private static final EnforcePlacementPolicy DEFAULT_CONFIG = EnforcePlacementPolicy.getDefault();
    /**
     * Under defaults the interval switch starts off, so the interval row is hidden and the box is
     * cleared.
     */
    private static final boolean DEFAULT_ENABLE_INTERVAL_SWITCH = false;

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private SwitchEntry enableOnDemandPlacementSwitch;
    private SwitchEntry enableIntervalPlacementSwitch;
    private TimeBox intervalInSecPlacement;
    /**
     * The policy last passed to setData. Null means the widgets hold defaults, which changes what
     * hasChanges compares against and lets getPolicy return null.
     */
    private EnforcePlacementPolicy data;

        
    public EnforcePlacementPolicyTable(int valuesWidth, int width) {

        policyTable = new PolicyTable(MESSAGES.placementPolicy(),
                                      MESSAGES.placementPolicyNote(),
                                      width);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        // Enable on-demand run of task
        enableOnDemandPlacementSwitch = new SwitchEntry(MESSAGES.onDemand());
        enableOnDemandPlacementSwitch.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem("", null, "", enableOnDemandPlacementSwitch));

        // On-demand switch notice
        FlexTableExtended enableOnDemandComment = policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.enableOnDemandNotice(), null, "", null));
        // The notice row is visible only while the on-demand switch is on. setDefaults and setData
        // call setSwitchOn with true as the second argument for both switches that carry
        // visibility handlers.
        enableOnDemandPlacementSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean enable) {
                enableOnDemandComment.setVisible(enable);
            }
        });

        // Enable periodic run of task
        enableIntervalPlacementSwitch = new SwitchEntry(MESSAGES.enableInterval());
        enableIntervalPlacementSwitch.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem("", null, "", enableIntervalPlacementSwitch));

        // Interval textbox
        intervalInSecPlacement = new TimeBox(false, false, true, true, true);
        // Only the time box takes valuesWidth, in pixels; width sizes the whole PolicyTable.
        intervalInSecPlacement.getValueBoxElement().getStyle().setWidth(valuesWidth, Style.Unit.PX);

        // Interval textbox notice
        FlexTableExtended intervalInSecPlacementItem = policyTable.addPolicyItem(
                new PolicyTable.PolicyItem(
                        MESSAGES.intervalInSecPlacementNote(
                                Tools.formatSeconds(
                                        DEFAULT_CONFIG.getIntervalInSec(), false)),
                        null, null, intervalInSecPlacement));

        // Show/hide interval textbox
        enableIntervalPlacementSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean enable) {
                // Hiding the row does not clear the time box, so a typed value survives while the
                // switch is off; getPolicy ignores it in that state.
                intervalInSecPlacementItem.setVisible(enable);
            }
        });


        initWidget(policyTable);
    }
        
    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        enableOnDemandPlacementSwitch.setSwitchOn(DEFAULT_CONFIG.isOnDemand(), true);
        enableIntervalPlacementSwitch.setSwitchOn(DEFAULT_ENABLE_INTERVAL_SWITCH, true);
        // The cast picks the Long overload of setValue, so the box is emptied to match the
        // interval switch being off by default.
        intervalInSecPlacement.setValue((Long) null);
    }

    @Override
    public void setData(EnforcePlacementPolicy data) {
        this.data = data;
        // For null input the widgets get defaults and data stays null, so later hasChanges and
        // getPolicy calls compare against DEFAULT_CONFIG.
        if (data == null) {
            setDefaults();
            return;
        }
        policyTable.setEnableCheckBox(data.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
        enableOnDemandPlacementSwitch.setSwitchOn(data.isOnDemandOrDefault(), true);
        // The switch is on only for a positive stored interval. For example, null or 0 leaves it
        // off, and 3600 turns it on.
        enableIntervalPlacementSwitch.setSwitchOn(
                data.getIntervalInSec() != null && data.getIntervalInSec() > 0, true);
        // The box is filled from getIntervalInSecOrDefault even when the switch ends up off, so
        // turning the switch on shows a prefilled value.
        intervalInSecPlacement.setValue(data.getIntervalInSecOrDefault());
    }

    @Override
    public void setReadOnly(boolean value) {
        policyTable.setReadOnly(value);
        // Each control is enabled exactly when the table is not read-only.
        restrictToMaintenanceWindow.setEnabled(!value);
        enableOnDemandPlacementSwitch.setEnabled(!value);
        enableIntervalPlacementSwitch.setEnabled(!value);
        intervalInSecPlacement.setEnabled(!value);
    }

    @Override
    public boolean hasChanges() {
        // With no stored policy, the interval counts as changed when the switch is off but the box
        // holds a value, or when the switch is on and the box differs from the default interval.
        // Right after setDefaults, the switch is off and the box is null, so nothing reports a
        // change.
        if (data == null) {
            return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow().booleanValue()
                    || enableOnDemandPlacementSwitch.getValue() != DEFAULT_CONFIG.isOnDemand().booleanValue()
                    || (!enableIntervalPlacementSwitch.getValue()
                    ? !Objects.equals(intervalInSecPlacement.getLongValue(), null)
                    : !Objects.equals(intervalInSecPlacement.getLongValue(), DEFAULT_CONFIG.getIntervalInSec()));
        }
        // Each comparison is ORed in. The interval is checked against the raw stored value, not
        // the default. For example, stored 3600 with the switch on and the box at 3600 is
        // unchanged; turning the switch off reports a change because 3600 is not null.
        boolean hasChanged = false;
        hasChanged |= data.isEnable() != policyTable.getEnabled();
        hasChanged |= data.isRestrictToMaintenanceWindowOrDefault().booleanValue() != restrictToMaintenanceWindow.getValue();
        hasChanged |= data.isOnDemandOrDefault().booleanValue() != enableOnDemandPlacementSwitch.getValue();
        hasChanged |= enableIntervalPlacementSwitch.getValue()
                ? !Objects.equals(data.getIntervalInSec(), intervalInSecPlacement.getLongValue())
                : !Objects.equals(data.getIntervalInSec(), null);
        return hasChanged;
    }

    @Override
    public EnforcePlacementPolicy getPolicy() {
        // With no stored policy and the enable checkbox off, there is nothing to save, so null is
        // returned instead of a policy.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        }
        return new EnforcePlacementPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .onDemand(enableOnDemandPlacementSwitch.getValue())
                .intervalInSec(enableIntervalPlacementSwitch.getValue()
                        ? (Objects.equals(intervalInSecPlacement.getLongValue(), 0L) ? null : intervalInSecPlacement.getLongValue())
                        : null)
                .build();
    }
}
