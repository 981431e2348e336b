/*
 * Edits the recode policy through a PolicyTable that carries only its enable checkbox. setData
 * loads a policy, or the defaults for null, and keeps it in data. hasChanges compares the checkbox
 * with that stored policy or with the defaults. getPolicy builds a new policy from the checkbox,
 * or returns null when nothing is stored and the box is unchecked.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.shared.healthmanager.RecodePolicy;

public class RecodePolicyTable  extends Composite implements HasPolicyTable<RecodePolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Recode")
        @Description("Title")
        String recodePolicy();

        @DefaultMessage("Periodically run RECODE tasks on volumes that have a file recode policy rule defined.")
        @Description("Item notice")
        String recodePolicyNote();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final RecodePolicy DEFAULT_CONFIG = RecodePolicy.getDefault();

    private PolicyTable policyTable;
    /**
     * Null means defaults are shown, either because setData received null or because it was never
     * called.
     */
    private RecodePolicy data;
    
    public RecodePolicyTable(int valuesWidth, int width) {

        policyTable = new PolicyTable(MESSAGES.recodePolicy(),
                MESSAGES.recodePolicyNote(),
                width);

        initWidget(policyTable);
    }
        
    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    }

    @Override
    public void setData(RecodePolicy data) {
        this.data = data;
        if (data == null) {
            // data is left null here, so hasChanges compares against DEFAULT_CONFIG.isEnable()
            // instead of a stored value.
            setDefaults();
            return;
        }
        policyTable.setEnableCheckBox(data.isEnable());
    }

    @Override
    public void setReadOnly(boolean value) {
        policyTable.setReadOnly(value);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            // With nothing stored, only a checkbox state that differs from the default enable flag
            // counts as a change.
            return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable();
        }
        boolean hasChanged = false;
        hasChanged |= data.isEnable() != policyTable.getEnabled();
        return hasChanged;
    }

    @Override
    public RecodePolicy getPolicy() {
        // A disabled table with no stored policy yields null rather than a policy with enable set
        // to false.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        }
        return new RecodePolicy.Builder()
                .enable(policyTable.getEnabled())
                .build();
    }
}
