/*
 * Holds the left-hand side of a condition: the text and location of the PLAIN_TEXT token that
 * starts a comparison.
 */
package com.peldavik.common.queryengine.parser;

public class Subject {
    private String text;
    private SourceSpan location;

    public Subject(Token token) {
        this.text = token.image;
        this.location = new SourceSpan(token.beginLine, token.beginColumn, token.endLine, token.endColumn);
    }

    public String getText() {
        return text;
    }

    public SourceSpan getLocation() {
        return location;
    }
}
