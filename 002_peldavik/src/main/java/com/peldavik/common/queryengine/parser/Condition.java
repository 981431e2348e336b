/*
 * Holds one parsed condition, which QueryParser.parseComparison fills piece by piece through the
 * setters: subject, comparison, value and negation flag. A field stays null until its setter is
 * called, and an EXISTS condition never receives a value.
 */
package com.peldavik.common.queryengine.parser;

public class Condition {
    private Subject subject;
    private Comparison comparison;
    private Value value;
    private boolean negated;

    public Condition() {
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public Subject getSubject() {
        return subject;
    }

    public Comparison getComparison() {
        return comparison;
    }

    public Value getValue() {
        return value;
    }

    public boolean isNegated() {
        return negated;
    }
}
