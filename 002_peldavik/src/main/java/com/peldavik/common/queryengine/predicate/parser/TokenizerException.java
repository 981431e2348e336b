package com.peldavik.common.queryengine.predicate.parser;

/** A query whose parsed elements do not form an expression (e.g. unbalanced parentheses). */
public class TokenizerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TokenizerException(String message) {
        super(message);
    }
}
