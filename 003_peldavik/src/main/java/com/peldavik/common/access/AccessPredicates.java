package com.peldavik.common.access;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/** Volume filters that need no caller. */
public class AccessPredicates {

    private AccessPredicates() {
    }

    /** Admits every volume (services). */
    public static <T> Predicate<T> allowAll() {
        return Predicates.alwaysTrue();
    }
}
