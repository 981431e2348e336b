/*
 * Holds one lexer result: its kind number, its text, and its begin and end line and column, plus
 * next and specialToken, which can refer to other tokens.
 */
package com.peldavik.common.queryengine.parser;

import java.io.Serializable;

public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    public int kind;
    public int beginLine, beginColumn, endLine, endColumn;
    public String image;
    public Token next;
    public Token specialToken;

    /**
     * No token carries a value here; the result is always null.
     */
    public Object getValue() {
        return null;
    }

    public Token() {}

    public Token(int kind)
    {
        this(kind, null);
    }

    public Token(int kind, String image)
    {
        this.kind = kind;
        this.image = image;
    }

    @Override
    public String toString()
    {
        // Returns the image, which is null for tokens made by Token(), Token(int) or ofKind.
        return image;
    }

    /**
     * The switch has only a default branch, so every kind gets a plain Token.
     */
    public static Token of(int kind, String image) {
        switch(kind)
        {
            default :
                return new Token(kind, image);
        }
    }

    public static Token ofKind(int kind) {
        return of(kind, null);
    }
}
