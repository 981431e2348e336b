package com.peldavik.common.util;

import java.util.Collections;
import java.util.List;

/**
 * The rules a rule store starts with before it has read its table: none. The built-in rules are
 * written into the table when the registry is set up, so they come from there.
 */
public class DefaultProvider {

    private DefaultProvider() {
    }

    public static <T> List<T> get() {
        return Collections.emptyList();
    }
}
