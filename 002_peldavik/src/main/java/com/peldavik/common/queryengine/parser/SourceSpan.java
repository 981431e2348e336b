/*
 * Stores the start and end line and column of one token, copied from the Token by Subject,
 * Comparison and Value so the location outlives parsing.
 */
package com.peldavik.common.queryengine.parser;

public class SourceSpan {
    private int beginLine;
    private int beginColumn;
    private int endLine;
    private int endColumn;

    public SourceSpan(int beginLine, int beginColumn, int endLine, int endColumn) {
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public int getBeginColumn() {
        return beginColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }
}
