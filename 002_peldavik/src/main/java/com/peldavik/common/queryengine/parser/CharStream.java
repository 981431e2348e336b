package com.peldavik.common.queryengine.parser;

import java.io.IOException;

/**
 * The characters of a query as the lexer reads them: token by token, with backup, and with the
 * line and column (both from 1) of every character. The whole input is read from its
 * {@link CharSource} at the start; queries are short. End of input is an IOException from
 * {@link #readChar()}.
 */
public class CharStream {
    private String text;
    private int[] lines;
    private int[] columns;
    /** Index of the last character read; -1 before the first. */
    private int position;
    private int tokenBegin;

    public CharStream(CharSource source, int startLine, int startColumn) {
        reInit(source, startLine, startColumn);
    }

    public void reInit(CharSource source, int startLine, int startColumn) {
        StringBuilder input = new StringBuilder();
        char[] chunk = new char[4096];
        try {
            int n;
            while ((n = source.read(chunk, 0, chunk.length)) > 0) {
                input.append(chunk, 0, n);
            }
        } catch (IOException e) {
            throw new ParseException("Could not read the query: " + e, 0);
        }
        text = input.toString();
        lines = new int[text.length()];
        columns = new int[text.length()];
        int line = startLine;
        int column = startColumn;
        for (int i = 0; i < text.length(); i++) {
            lines[i] = line;
            columns[i] = column++;
            char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                line++;
                column = 1;
            }
        }
        position = -1;
        tokenBegin = 0;
    }

    /** Starts a new token with the next character. */
    public char beginToken() throws IOException {
        char c = readChar();
        tokenBegin = position;
        return c;
    }

    public char readChar() throws IOException {
        if (position + 1 >= text.length()) {
            throw new IOException("end of input");
        }
        return text.charAt(++position);
    }

    /** Puts back the last amount characters read. */
    public void backup(int amount) {
        position -= amount;
    }

    /** The text of the current token. */
    public String getImage() {
        return position < tokenBegin ? "" : text.substring(tokenBegin, position + 1);
    }

    public int getBeginLine() {
        return lineAt(tokenBegin);
    }

    public int getBeginColumn() {
        return columnAt(tokenBegin);
    }

    public int getEndLine() {
        return lineAt(position);
    }

    public int getEndColumn() {
        return columnAt(position);
    }

    private int lineAt(int index) {
        return text.isEmpty() ? 1 : lines[Math.max(0, Math.min(index, text.length() - 1))];
    }

    private int columnAt(int index) {
        return text.isEmpty() ? 0 : columns[Math.max(0, Math.min(index, text.length() - 1))];
    }
}
