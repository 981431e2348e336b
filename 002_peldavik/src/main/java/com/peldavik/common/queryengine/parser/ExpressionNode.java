/*
 * Represents one entry in the flat ParseTree element list and holds one of three things: a logical
 * operator, a parenthesis marker or a condition. Each constructor sets its own field and leaves
 * the other two null, so callers test the getters for null to find the kind.
 */
package com.peldavik.common.queryengine.parser;

public class ExpressionNode {
    private LogicalOperator logicalOperator;
    private NestingToken nestingToken;
    private Condition condition;

    public ExpressionNode(LogicalOperator logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public ExpressionNode(NestingToken nestingToken) {
        this.nestingToken = nestingToken;
    }

    public ExpressionNode(Condition condition) {
        this.condition = condition;
    }

    public LogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public NestingToken getNestingToken() {
        return nestingToken;
    }

    public Condition getCondition() {
        return condition;
    }
}
