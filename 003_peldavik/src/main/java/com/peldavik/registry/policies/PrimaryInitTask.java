/*
 * Runs after the registry becomes primary: raises the manager's version to the highest version
 * found in the rules table, then publishes the rules at that version. Math.max keeps the current
 * value when every stored set is older, so version never goes down here. A RuntimeException from
 * reading or publishing is logged as a warning, and the task ends without publishing.
 */
package com.peldavik.registry.policies;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRuleSet;

import java.util.List;

class PrimaryInitTask implements Runnable {
    final PolicyRuleManager manager;

    PrimaryInitTask(PolicyRuleManager manager) {
        this.manager = manager;
    }


    @Override
    public void run() {
        try {
            for (POLICIESDATAMODEL$PolicyRuleSet ruleSet : (List<POLICIESDATAMODEL$PolicyRuleSet>) manager.rulesTable.getAll()) {
                manager.version = Math.max(manager.version, ruleSet.getVersion());
            }

            manager.onRulesLoaded(manager.version, manager.getRules());
        } catch (RuntimeException ree) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                      "Failed to initialize policy rules from database when becoming primary: ",
                      ree);
        }

    }

}
