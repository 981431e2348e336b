/*
 * Holds the right-hand side of a condition: its ValueKind, raw token text and location.
 */
package com.peldavik.common.queryengine.parser;

public class Value {
    private ValueKind type;
    /**
     * Package-visible because QueryParser reads value.text directly when appending texts.
     */
    String text;
    private SourceSpan location;

    public Value(ValueKind type, Token token) {
        this.type = type;
        this.text = token.image;
        this.location = new SourceSpan(token.beginLine, token.beginColumn, token.endLine, token.endColumn);
    }

    public ValueKind getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public SourceSpan getLocation() {
        return location;
    }
}
