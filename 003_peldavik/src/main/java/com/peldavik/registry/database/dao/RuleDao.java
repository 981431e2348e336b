package com.peldavik.registry.database.dao;

import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.registry.database.Table;

import java.util.List;

/**
 * Alert rules, keyed by rule identifier. The table is attached once the registry database is set
 * up.
 */
public class RuleDao {
    private volatile Table table;

    public void setTable(Table table) {
        this.table = table;
    }

    public AUTOMATION$RuleDescriptor find(String ruleIdentifier) {
        return (AUTOMATION$RuleDescriptor) table.get(ruleIdentifier);
    }

    public boolean hasRule(String ruleIdentifier) {
        return table.contains(ruleIdentifier);
    }

    @SuppressWarnings("unchecked")
    public List<AUTOMATION$RuleDescriptor> getAll() {
        return table.getAll();
    }
    public void save(AUTOMATION$RuleDescriptor rule) {
        table.put(rule.getRuleIdentifier(), rule);
    }
}
