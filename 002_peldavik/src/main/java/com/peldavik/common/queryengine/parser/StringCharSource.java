/*
 * Serves a String to the lexer in chunks, keeping the next unread index in position.
 */
package com.peldavik.common.queryengine.parser;

public class StringCharSource implements CharSource {

    String input;
    int position = 0;
    int length;

    public StringCharSource(String input) {
        this.input = input;
        this.length = input.length();
    }

    @Override
    public int read(char[] cbuf, int off, int len) {
        // Copies min(len, cbuf.length - off, remaining) characters. With 5 characters, position 3,
        // len 10 and 4 free slots it copies 2, and the next call returns -1.
        int remaining = length - position;
        if (remaining == 0) {
            return -1;
        }
        int space = cbuf.length - off;
        int choice = space > len ? len : space;
        if (choice > remaining) {
            choice = remaining;
        }
        input.getChars(position, position + choice, cbuf, off);
        position += choice;
        return choice;
    }

    @Override
    public void close(){
        input = null;
    }
}
