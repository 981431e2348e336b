/*
 * An Appendable that buffers text in memory and writes the indent in front of the first character
 * of each line. Every append overload goes through append(char), which tracks whether the next
 * character starts a line.
 */
package com.peldavik.util;

/**
 * Collects text and puts the indent in front of every line.
 */
public class IndentingAppendable implements Appendable {

    private final String indent;
    private final StringBuilder content = new StringBuilder();
    private boolean atLineStart = true;

    public IndentingAppendable(String indent) {
        this.indent = indent;
    }

    @Override
    public IndentingAppendable append(CharSequence csq) {
        return append(csq, 0, csq.length());
    }

    @Override
    public IndentingAppendable append(CharSequence csq, int start, int end) {
        for (int i = start; i < end; i++) {
            append(csq.charAt(i));
        }
        return this;
    }

    @Override
    public IndentingAppendable append(char c) {
        // A newline at the start of a line gets no indent, so with indent "  " the text "a\n\nb"
        // becomes "  a\n\n  b".
        if (atLineStart && c != '\n') {
            content.append(indent);
        }
        content.append(c);
        // The indent waits for the next character after a newline, so text that ends in a newline
        // leaves no trailing indent behind.
        atLineStart = c == '\n';
        return this;
    }

    public String getContent() {
        return content.toString();
    }
}
