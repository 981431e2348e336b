/*
 * Notification rules live in one table keyed by rule UUID. Add, update and delete each open their
 * own transaction, check whether the rule exists inside it, and commit only when the check passes;
 * reads and containsRule go to the table directly.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL$NotificationRule;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.List;

/**
 * Notification rules, keyed by rule UUID.
 */
public class NotificationRuleStore {
    private final Table table;

    public NotificationRuleStore(Table table) {
        this.table = table;
    }

    @SuppressWarnings("unchecked")
    public List<NOTIFICATIONSDATAMODEL$NotificationRule> getRules() throws ErrorResponseException {
        table.load("");
        return table.getAll();
    }

    public boolean containsRule(String uuid) {
        return table.contains(uuid);
    }

    public void addRule(NOTIFICATIONSDATAMODEL$NotificationRule rule) throws ErrorResponseException {
        write(rule, false);
    }

    public void updateRule(NOTIFICATIONSDATAMODEL$NotificationRule rule) throws ErrorResponseException {
        write(rule, true);
    }

    private void write(NOTIFICATIONSDATAMODEL$NotificationRule rule, boolean mustExist)
            throws ErrorResponseException {
        try (DatabaseTransaction txn = table.beginTransaction()) {
            // The check runs in the same transaction as the later put, so the existence test and
            // the write belong to one unit.
            boolean exists = table.contains(rule.getUuid(), txn);
            // addRule passes mustExist false: if the rule is already stored, exists is true, the
            // two differ, and ENTITY_EXISTS_ALREADY is thrown. updateRule on a missing rule has
            // false against true and throws ENTITY_NOT_FOUND.
            if (exists != mustExist) {
                throw new ErrorResponseException(
                        mustExist ? RPC$ErrorType.ENTITY_NOT_FOUND : RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Notification rule %s %s", rule.getUuid(), mustExist ? "does not exist" : "exists already");
            }
            table.put(rule.getUuid(), rule, txn);
            // A throw above skips this commit, and the try block then closes the transaction
            // without having committed it.
            txn.commit();
        }
    }

    public void deleteRule(String uuid) throws ErrorResponseException {
        try (DatabaseTransaction txn = table.beginTransaction()) {
            // Deleting an unknown UUID fails with ENTITY_NOT_FOUND rather than succeeding quietly.
            if (!table.contains(uuid, txn)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Notification rule %s does not exist", uuid);
            }
            table.delete(uuid, txn);
            txn.commit();
        }
    }
}
