/*
 * Holds one comparison operator from a parsed query: its Operator kind, the raw token text, and
 * the token's start and end line and column as a SourceSpan.
 */
package com.peldavik.common.queryengine.parser;

public class Comparison {
    private Operator operator;
    private String text;
    private SourceSpan location;

    public Comparison(Operator operator, Token token) {
        this.operator = operator;
        this.text = token.image;
        this.location = new SourceSpan(token.beginLine, token.beginColumn, token.endLine, token.endColumn);
    }

    public Operator getOperator() {
        return operator;
    }

    public String getText() {
        return text;
    }

    public SourceSpan getLocation() {
        return location;
    }
}
