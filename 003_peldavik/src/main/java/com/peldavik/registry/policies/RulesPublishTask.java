/*
 * Publishes the rule list that applyChanges resolved, tagged with the version the manager holds
 * when the task runs rather than when the task was created.
 */
package com.peldavik.registry.policies;

import java.util.Collection;

class RulesPublishTask implements Runnable {
    final Collection rules;
    final PolicyRuleManager manager;

    RulesPublishTask(PolicyRuleManager manager, Collection rules) {
        this.manager = manager;
        this.rules = rules;
    }


    @Override
    public void run() {
        manager.onRulesLoaded(manager.version, rules);
    }

}
