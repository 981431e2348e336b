package com.peldavik.common.policy;

import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;

import java.util.Collection;

/** Told when the policy rules change. */
public interface PolicyViewListener {

    /** The rules of the given version; source makes views that resolve rules for a subject. */
    void onViewChanged(long version, Collection<POLICIESDATAMODEL$PolicyRule> rules, PolicyViewSource source);
}
