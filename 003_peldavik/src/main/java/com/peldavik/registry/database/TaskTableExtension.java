package com.peldavik.registry.database;

import com.peldavik.maintenance.TaskId;

import java.util.Comparator;

/**
 * Key order and hierarchy of the maintenance task table. Keys are task ids such as "3" and "3.1":
 * they sort component by component (3 < 3.1 < 3.2 < 4 < 10), and the children of a task are the
 * keys one component longer that start with it.
 */
public class TaskTableExtension implements Comparator<String> {
    private static final String DELIMITER = ".";

    @Override
    public int compare(String a, String b) {
        TaskId ta = TaskId.parse(a);
        TaskId tb = TaskId.parse(b);
        if (ta == null || tb == null) {
            // Empty keys sort first.
            return Boolean.compare(ta != null, tb != null);
        }
        return ta.compareComponents(tb);
    }

    boolean isChild(String parent, String key) {
        return key.startsWith(parent + DELIMITER) && key.indexOf(DELIMITER, parent.length() + 1) < 0;
    }

    boolean isTopLevel(String key) {
        return !key.contains(DELIMITER);
    }
}
