package com.peldavik.common.policy;

import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the current policy rules as a view source and tells listeners about new rules. */
public abstract class PolicyRuleNotifier {

    private final List<PolicyViewListener> listeners = new CopyOnWriteArrayList<>();
    private volatile PolicyViewSource viewSource =
            new PolicyViewSource(0, Collections.<POLICIESDATAMODEL$PolicyRule>emptyList());

    public void addListener(PolicyViewListener listener) {
        listeners.add(listener);
    }
    /** The rules last loaded. */
    public PolicyViewSource getViewSource() {
        return viewSource;
    }

    /** Takes the rules of a version and tells the listeners. */
    @SuppressWarnings("unchecked")
    protected void onRulesLoaded(long version, Collection rules) {
        PolicyViewSource source = new PolicyViewSource(version, rules);
        viewSource = source;
        for (PolicyViewListener listener : listeners) {
            listener.onViewChanged(version, rules, source);
        }
    }
}
