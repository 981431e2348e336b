/*
 * Splits query text read from a CharStream into Tokens, one per getNextToken call, and runs two
 * matchers for each token. The first matcher is unrolled into matchFirstChar and matchSingleMask
 * through matchStage7. It follows bit masks of the fixed tokens that are still possible
 * (operators, parentheses, whitespace characters and the keywords) and records its best match in
 * kind and matchLength. Every path of that matcher ends in runNfa, which rewinds the stream and
 * rescans with a state machine held in two halves of stateStack, then keeps the longer of the two
 * matches, or the lower kind on a tie. getNextToken backs up over characters read past the match,
 * then returns a token from makeToken, discards the match and loops, or throws ParseException.
 * kind, matchLength, curChar and the stream position are shared by all these methods, so they
 * handle a single token at a time, in this order.
 */
package com.peldavik.common.queryengine.parser;

import java.io.IOException;
import java.io.PrintStream;

public class QueryLexer implements ParserConstants {

    public PrintStream out = System.out;

    public void setOut(PrintStream debugStream) {
        out = debugStream;
    }

    /**
     * Records a literal match whose last character sits length places after the token's first
     * character, so the token spans length+1 characters; every caller here ignores the returned
     * value.
     */
    private int setKind(int length, int kind) {
        this.kind = kind;
        matchLength = length;
        return length+1;
    }

    // single-character tokens and the first letter of the operators and the
    // case-insensitive keywords AND, CONTAINS, EXISTS, HAS, IN, IS, NOT, OR
    private int matchFirstChar() {
        // curChar already holds the first character from beginToken. A character that forms a
        // whole token on its own sets kind now and leaves matchLength at 0. A character that may
        // begin a longer fixed token passes a mask with bit k set for each kind k still possible:
        // 'i' passes 147456 = 16384 + 131072, bits 14 and 17, which matchSingleMask turns into
        // kinds 14 and 17.
        switch (curChar) {
            case 9:
                kind = 2;
                // Tab, line feed, carriage return, space and the parentheses are complete after
                // one character, yet runNfa(1, 0) still rescans, and its state machine may find a
                // longer match.
                return runNfa(1, 0);
            case 10:
                kind = 3;
                return runNfa(1, 0);
            case 13:
                kind = 4;
                return runNfa(1, 0);
            case 32:
                kind = 1;
                return runNfa(1, 0);
            case '(':
                kind = 21;
                return runNfa(1, 0);
            case ')':
                kind = 22;
                return runNfa(1, 0);
            case '=':
                kind = 8;
                return runNfa(1, 0);
            // '!' sets no kind, so it only matches as part of "!=" (kind 9); a lone '!' is left
            // for the state machine.
            case '!':
                return matchSingleMask(512L);
            // '>' is already kind 10 with matchLength 0; matchSingleMask upgrades it to kind 11
            // with matchLength 1 when '=' follows, and '<' works the same with kinds 12 and 13.
            case '>':
                kind = 10;
                return matchSingleMask(2048L);
            case '<':
                kind = 12;
                return matchSingleMask(8192L);
            case 'A': case 'a':
                return matchSingleMask(32L);
            // '*' and '~' set no kind either, so they only match when followed by '=' (kinds 20
            // and 19).
            case '*':
                return matchSingleMask(1048576L);
            case '~':
                return matchSingleMask(524288L);
            case 'c':
                return matchSingleMask(32768L);
            case 'C':
                return matchSingleMask(32768L);
            case 'e':
                return matchSingleMask(65536L);
            case 'E':
                return matchSingleMask(65536L);
            case 'h':
                return matchSingleMask(262144L);
            case 'H':
                return matchSingleMask(262144L);
            case 'i':
                return matchSingleMask(147456L);
            case 'I':
                return matchSingleMask(147456L);
            case 'n':
                return matchSingleMask(128L);
            case 'N':
                return matchSingleMask(128L);
            case 'o': case 'O':
                return matchSingleMask(64L);
        }
        // No fixed token starts with this character, so the state machine alone decides, with kind
        // still Integer.MAX_VALUE.
        return runNfa(1, 0);
    }

    /**
     * Reads the second character and, where mask allows, either records a two-character match or
     * narrows to a later stage. Bit k of every mask stands for kind k: 512 = 1L << 9 leads to
     * setKind(1, 9), and 2048 = 1L << 11 to setKind(1, 11).
     */
    private int matchSingleMask(long mask) {
        // A failed read means the input ended after one character, so the rescan starts with
        // offset 0.
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 0);
        }
        switch (curChar) {
            case '=':
                if ((mask & 512L) != 0L)
                    setKind(1, 9);
                else if ((mask & 2048L) != 0L)
                    setKind(1, 11);
                else if ((mask & 8192L) != 0L)
                    setKind(1, 13);
                else if ((mask & 524288L) != 0L)
                    setKind(1, 19);
                else if ((mask & 1048576L) != 0L)
                    setKind(1, 20);
                break;
            // 'N' both completes kind 14 and may continue kind 5; the stage-2 mask 32 keeps only
            // bit 5, so after 'i' the next stage finds an empty mask and the recorded kind 14
            // stands.
            case 'N':
                if ((mask & 16384L) != 0L)
                    setKind(1, 14);
                return matchStage2(mask, 32L);
            case 'n':
                if ((mask & 16384L) != 0L)
                    setKind(1, 14);
                return matchStage2(mask, 32L);
            case 'O': case 'o':
                // 32896 = 32768 + 128 keeps bit 15 (after 'c') or bit 7 (after 'n'), whichever the
                // first character set.
                return matchStage2(mask, 32896L);
            case 'R':
                if ((mask & 64L) != 0L)
                    setKind(1, 6);
                break;
            case 'r':
                if ((mask & 64L) != 0L)
                    setKind(1, 6);
                break;
            case 'a':
                return matchStage2(mask, 262144L);
            case 'A':
                return matchStage2(mask, 262144L);
            case 'x':
                return matchStage2(mask, 65536L);
            case 'X':
                return matchStage2(mask, 65536L);
            case 'S': case 's':
                if ((mask & 131072L) != 0L)
                    setKind(1, 17);
                break;
        }
        // No fixed token continues, and two characters have been read, so runNfa gets offset 1.
        return runNfa(1, 1);
    }

    /**
     * Each stage ANDs the caller's mask with the bits its next character can lead to. An empty
     * result means no fixed token continues, and runNfa gets the index of the last character read
     * so far. To trace kind 15: 'c' gives 32768, 'o' keeps it, stages 2 to 6 read 'n', 't', 'a',
     * 'i', 'n', and matchStage7 calls setKind(7, 15) on 's', eight characters in all.
     */
    private int matchStage2(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 1);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 1);
        }
        switch (curChar) {
            case 'D':
                if ((newMask & 32L) != 0L)
                    setKind(2, 5);
                break;
            case 'd':
                if ((newMask & 32L) != 0L)
                    setKind(2, 5);
                break;
            case 'S':
                if ((newMask & 262144L) != 0L)
                    setKind(2, 18);
                break;
            case 's':
                if ((newMask & 262144L) != 0L)
                    setKind(2, 18);
                break;
            case 'I':
                return matchStage3(newMask, 65536L);
            case 'i':
                return matchStage3(newMask, 65536L);
            case 'N':
                return matchStage3(newMask, 32768L);
            case 'n':
                return matchStage3(newMask, 32768L);
            case 'T':
                if ((newMask & 128L) != 0L)
                    setKind(2, 7);
                break;
            case 't':
                if ((newMask & 128L) != 0L)
                    setKind(2, 7);
                break;
        }
        return runNfa(1, 2);
    }

    /**
     * Only bits 15 and 16 survive past this point, so the two remaining chains run side by side
     * until one of them drops out.
     */
    private int matchStage3(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 2);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 2);
        }
        switch (curChar) {
            case 'S':
                return matchStage4(newMask, 65536L);
            case 's':
                return matchStage4(newMask, 65536L);
            case 'T':
                return matchStage4(newMask, 32768L);
            case 't':
                return matchStage4(newMask, 32768L);
        }
        return runNfa(1, 3);
    }

    private int matchStage4(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 3);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 3);
        }
        switch (curChar) {
            case 'a':
                return matchStage5(newMask, 32768L);
            case 'A':
                return matchStage5(newMask, 32768L);
            case 'T':
                return matchStage5(newMask, 65536L);
            case 't':
                return matchStage5(newMask, 65536L);
        }
        return runNfa(1, 4);
    }

    /**
     * Bit 16 completes on this sixth character with setKind(5, 16), while bit 15 goes on to 'i'.
     */
    private int matchStage5(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 4);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 4);
        }
        switch (curChar) {
            case 's':
                if ((newMask & 65536L) != 0L)
                    setKind(5, 16);
                break;
            case 'S':
                if ((newMask & 65536L) != 0L)
                    setKind(5, 16);
                break;
            case 'i':
                return matchStage6(newMask, 32768L);
            case 'I':
                return matchStage6(newMask, 32768L);
        }
        return runNfa(1, 5);
    }

    private int matchStage6(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 5);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 5);
        }
        switch (curChar) {
            case 'n':
                return matchStage7(newMask, 32768L);
            case 'N':
                return matchStage7(newMask, 32768L);
        }
        return runNfa(1, 6);
    }

    private int matchStage7(long mask, long newMask) {
        newMask &= mask;
        if (newMask == 0L)
            return runNfa(1, 6);
        try { curChar = charStream.readChar(); } catch (IOException e){
            return runNfa(1, 6);
        }
        switch (curChar) {
            case 's':
                if ((newMask & 32768L) != 0L)
                    setKind(7, 15);
                break;
            case 'S':
                if ((newMask & 32768L) != 0L)
                    setKind(7, 15);
                break;
        }
        return runNfa(1, 7);
    }
    /**
     * Bit tables read by matchCharClass for characters from 128 up: unicodeMaskB has one bit per
     * low byte when the high byte is 0, and unicodeMaskA has one bit per high byte otherwise.
     */
    static final long[] unicodeMaskA = {  -2L, -1L, -1L, -1L };
    static final long[] unicodeMaskB = {   0L,  0L, -1L, -1L };

    /**
     * Rescans the current token with the state machine and reconciles the result with the literal
     * match that was saved in kind and matchLength. The first parameter is the start state pushed
     * onto the stack. offset is the index of the last character the literal matcher read, so
     * offset+1 characters are stepped back before the first one is read again. The return value
     * counts the characters read for this token, which getNextToken compares with matchLength+1.
     */
    private int runNfa(int length, int offset) {
        int startsAt = offset + 1;
        int oldKind = kind;
        int oldMatchLength = matchLength;
        charStream.backup(offset+1);
        try {
            curChar = charStream.readChar();
        } catch (IOException e)
        { throw new Error("Internal Error"); }

        offset = 0;
        int startState = 0;
        // States for the current character are popped from one half of stateStack, between
        // startState and i, while their successors are pushed into the other half from stackTop;
        // 33 is both the half size and the number of states.
        this.stackTop = 33;
        int i = 1;
        stateStack[0] = length;

        // From here on, length holds the lowest token kind that any state accepts on the current
        // character, with Integer.MAX_VALUE meaning none. Each "if (length > k) length = k" keeps
        // that minimum, so the lower kind number wins at the same position.
        length = Integer.MAX_VALUE;

        while (true) {
            // generation stamps each character step so that addState pushes a state at most once
            // per step; before the counter overflows, resetState restarts it and clears the
            // stamps.
            if (++generation == Integer.MAX_VALUE)
                resetState();

            // Characters below 64 test bit curChar of a 64-bit class mask; 34 is the double quote,
            // 44 the comma and 32 the space.
            if (curChar < 64) {
                long mask = 1L << curChar;
                do {
                    // Pops each live state; a failed test pushes nothing, and "continue" goes to
                    // the loop condition just as break does.
                    switch (stateStack[--i]) {
                        case 0:
                            if ((0x3ffe00000000000L & mask) == 0L)
                                continue;

                            if (length > 23)
                                length = 23;
                            addState(0);
                            break;
                        case 1:
                            if ((0x3ffec2000000000L & mask) != 0L) {
                                if (length > 24)
                                    length = 24;
                                addStatesFromTable(0, 2);
                            } else if (curChar == 34)
                                addStatePair(2, 3);

                            if ((0x3ffe00000000000L & mask) != 0L) {
                                if (length > 23)
                                    length = 23;
                                addState(0);
                            }
                            break;
                        case 2:
                            if ((~0x400002400L & mask) != 0L)
                                addStatePair(2, 3);
                            break;
                        case 3:
                            if (curChar == 34 && length > 25)
                                length = 25;
                            break;
                        case 5:
                            if ((0x3ffec2000000000L & mask) != 0L)
                                addStatesFromTable(3, 6);
                            break;
                        case 6:
                            if (curChar == 44)
                                addStatesFromTable(7, 9);
                            break;
                        case 7:
                            if (curChar == 32)
                                addStatesFromTable(7, 9);
                            break;
                        case 8:
                            if ((0x3ffec2000000000L & mask) != 0L)
                                addStatesFromTable(10, 13);
                            break;
                        case 9:
                            if (curChar == 32)
                                addStatePair(9, 10);
                            break;
                        case 11:
                            if (curChar == 34)
                                addStatePair(12, 13);
                            break;
                        case 12:
                            if ((~0x400002400L & mask) != 0L)
                                addStatePair(12, 13);
                            break;
                        case 13:
                            if (curChar == 34)
                                addStatesFromTable(14, 16);
                            break;
                        case 14:
                            if (curChar == 34)
                                addStatePair(15, 13);
                            break;
                        case 15:
                            if ((~0x400002400L & mask) != 0L)
                                addStatePair(15, 13);
                            break;
                        case 16:
                            if (curChar == 32)
                                addStatesFromTable(17, 21);
                            break;
                        case 17:
                            if ((0x3ffec2000000000L & mask) == 0L)
                                continue;
                            else {
                                if (length > 24)
                                    length = 24;
                                addStatesFromTable(0, 2);
                            }
                            break;
                        case 18:
                            if ((0x3ffec2000000000L & mask) == 0L)
                                continue;
                            else {
                                if (length > 24)
                                    length = 24;
                                addState(18);
                            }
                            break;
                        case 19:
                            if ((0x3ffec2000000000L & mask) != 0L)
                                addStatePair(19, 20);
                            break;
                        case 21:
                            if ((0x3ffec2000000000L & mask) != 0L)
                                addStatesFromTable(22, 25);
                            break;
                        case 22:
                            if (curChar == 44)
                                addStatesFromTable(26, 28);
                            break;
                        case 23:
                            if (curChar == 32)
                                addStatesFromTable(26, 28);
                            break;
                        case 24:
                            if ((0x3ffec2000000000L & mask) != 0L)
                                addStatesFromTable(29, 32);
                            break;
                        case 25:
                            if (curChar == 32)
                                addStatePair(25, 26);
                            break;
                        case 27:
                            if (curChar == 34)
                                addStatePair(28, 29);
                            break;
                        case 28:
                            if ((~0x400002400L & mask) != 0L)
                                addStatePair(28, 29);
                            break;
                        case 29:
                            if (curChar == 34)
                                addStatesFromTable(33, 35);
                            break;
                        case 30:
                            if (curChar == 34)
                                addStatePair(31, 29);
                            break;
                        case 31:
                            if ((~0x400002400L & mask) != 0L)
                                addStatePair(31, 29);
                            break;
                        case 32:
                            if (curChar == 32)
                                addStatesFromTable(36, 40);
                            break;
                    }
                } while (i != startState);
            } else if (curChar < 128) {
                long mask = 1L << (curChar & 63);
                do {
                    switch (stateStack[--i]) {
                        case 0:
                            if ((0x7fffffe87fffffeL & mask) == 0L)
                                continue;

                            if (length > 23)
                                length = 23;
                            addState(0);
                            break;
                        case 1:
                            if ((0x17fffffe87fffffeL & mask) != 0L) {
                                if (length > 24)
                                    length = 24;
                                addStatesFromTable(0, 2);
                            } else if (curChar == 91) // [
                                addStatesFromTable(41, 44);

                            if ((0x7fffffe87fffffeL & mask) != 0L) {
                                if (length > 23)
                                    length = 23;
                                addState(0);
                            }
                            break;
                        case 2:
                            // Any character in this range keeps state 2 going: table entries 45
                            // and 46 are states 2 and 3, pushed through addStateRange without the
                            // per-step duplicate check.
                            addStateRange(45, 46);
                            break;
                        case 4:
                            if (curChar == 91)
                                addStatesFromTable(41, 44);
                            break;
                        case 5:
                            if ((0x17fffffe87fffffeL & mask) != 0L)
                                addStatesFromTable(3, 6);
                            break;
                        case 8:
                            if ((0x17fffffe87fffffeL & mask) != 0L)
                                addStatesFromTable(10, 13);
                            break;
                        case 10:
                            if (curChar == 93 && length > 26)
                                length = 26;
                            break;
                        case 12:
                            addStatePair(12, 13);
                            break;
                        case 15:
                            addStatePair(15, 13);
                            break;
                        case 17:
                            if ((0x17fffffe87fffffeL & mask) == 0L)
                                continue;
                            else {
                                if (length > 24)
                                    length = 24;
                                addStatesFromTable(0, 2);
                            }
                            break;
                        case 18:
                            if ((0x17fffffe87fffffeL & mask) == 0L)
                                continue;
                            else {
                                if (length > 24)
                                    length = 24;
                                addState(18);
                            }
                            break;
                        case 19:
                            if ((0x17fffffe87fffffeL & mask) != 0L)
                                addStatePair(19, 20);
                            break;
                        case 20:
                            if (curChar == 91) // [
                                addStatesFromTable(47, 50);
                            break;
                        case 21:
                            if ((0x17fffffe87fffffeL & mask) != 0L)
                                addStatesFromTable(22, 25);
                            break;
                        case 24:
                            if ((0x17fffffe87fffffeL & mask) != 0L)
                                addStatesFromTable(29, 32);
                            break;
                        case 26:
                            if (curChar == 93 && length > 27)
                                length = 27;
                            break;
                        case 28:
                            addStatePair(28, 29);
                            break;
                        case 31:
                            addStatePair(31, 29);
                            break;
                    }
                } while (i != startState);
            } else {
                // Characters from 128 up are tested through matchCharClass. For example, 0x00E9
                // gives hiByte 0, loIndex 233 >> 6 = 3 and loMask 1L << (233 & 63) = 1L << 41.
                int hiByte = (curChar >> 8);
                int hiIndex = hiByte >> 6;
                long hiMask = 1L << (hiByte & 63);
                int loIndex = (curChar & 0xff) >> 6;
                long loMask = 1L << (curChar & 63);
                do {
                    switch (stateStack[--i]) {
                        case 2:
                            if (matchCharClass(hiByte, hiIndex, loIndex, hiMask, loMask))
                                addStateRange(45, 46);
                            break;
                        case 12:
                            if (matchCharClass(hiByte, hiIndex, loIndex, hiMask, loMask))
                                addStatePair(12, 13);
                            break;
                        case 15:
                            if (matchCharClass(hiByte, hiIndex, loIndex, hiMask, loMask))
                                addStatePair(15, 13);
                            break;
                        case 28:
                            if (matchCharClass(hiByte, hiIndex, loIndex, hiMask, loMask))
                                addStatePair(28, 29);
                            break;
                        case 31:
                            if (matchCharClass(hiByte, hiIndex, loIndex, hiMask, loMask))
                                addStatePair(31, 29);
                            break;
                    }
                } while (i != startState);
            }
            // A state accepted this character, so its kind is committed and this character's index
            // becomes matchLength; a later, longer acceptance overwrites both, and length is
            // cleared for the next step.
            if (length != Integer.MAX_VALUE) {
                kind = length;
                matchLength = offset;
                length = Integer.MAX_VALUE;
            }
            ++offset;
            // Swaps the halves. i takes the top of the states just pushed, stackTop restarts at
            // the old base, and startState moves to the other half (0 or 33). When nothing was
            // pushed, i equals the new base, no state is alive and the scan ends.
            if ((i = this.stackTop) == (startState = 33 - (stackTop = startState)))
                break;

            // End of input also ends the scan, with offset counting the characters already
            // processed.
            try { curChar = charStream.readChar(); } catch(IOException e) { break; }
        }
        // The state-machine match is strictly longer, so its kind and length stand and the stream
        // stays where the scan stopped.
        if (matchLength > oldMatchLength)
            return offset;
        // Otherwise the stream has to end where the literal matcher stopped, startsAt characters
        // in, so any characters the scan did not reach are read again.
        int maxPos = Math.max(offset, startsAt);
        if (offset < maxPos) {
            i = maxPos - Math.min(offset, startsAt);
            while (i-- > 0)
            {
                try {
                    curChar = charStream.readChar();
                } catch (IOException e)
                { throw new Error("Internal Error : Please send a bug report."); }

            }
        }
        // A shorter state-machine match loses to the literal one. At equal length the lower kind
        // is kept, and since literal kinds run from 1 to 22 while this machine only yields 23 to
        // 27, a literal match always wins a tie: a kind-6 match of two characters beats a
        // two-character kind-23 match.
        if (matchLength < oldMatchLength) {
            kind = oldKind;
            matchLength = oldMatchLength;
        } else if (matchLength == oldMatchLength && kind > oldKind)
            kind = oldKind;

        return maxPos;
    }

    /**
     * Fixed text for each kind, indexed by kind. Null entries take their text from the stream in
     * makeToken, and entry 0 is the image of the end-of-input token.
     */
    public static final String[] tokenImage = {
            "",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "=",
            "!=",
            ">",
            ">=",
            "<",
            "<=",
            null,
            null,
            null,
            null,
            null,
            "~=",
            "*=",
            "(",
            ")",
            null,
            null,
            null,
            null,
            null
    };
    /**
     * Builds a token for the current kind using the stream's current token bounds, so it has to
     * run before the stream starts the next token.
     */
    protected Token makeToken() {
        String img = tokenImage[kind];
        if (img == null)
            img = charStream.getImage();
        int beginLine = charStream.getBeginLine();
        int beginColumn = charStream.getBeginColumn();
        int endLine = charStream.getEndLine();
        int endColumn = charStream.getEndColumn();
        Token result = Token.of(kind, img);
        result.beginLine = beginLine;
        result.endLine = endLine;
        result.beginColumn = beginColumn;
        result.endColumn = endColumn;
        return result;
    }

    // successor states of the NFA, added by index ranges
    static final int[] nextStateTable = {
            18, 19, 20, 5, 6, 9, 10, 7, 8, 11,
            6, 8, 9, 10, 6, 9, 10, 5, 14, 9,
            10, 16, 21, 22, 25, 26, 23, 24, 27, 22,
            24, 25, 26, 22, 25, 26, 21, 30,	25,
            26,	32, 5, 14, 10, 16,	2, 3,
            21, 30,	26,	32
    };
    /**
     * Tests a character from 128 up. For high byte 0, bit (curChar & 63) of word loIndex in
     * unicodeMaskB decides. Otherwise bit (hiByte & 63) of word hiIndex in unicodeMaskA decides,
     * so all characters that share a high byte of 1 or more get the same answer.
     */
    private static final boolean matchCharClass(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask) {
        switch (hiByte) {
            case 0:
                return (unicodeMaskB[loIndex] & loMask) != 0L;
            default:
                return (unicodeMaskA[hiIndex] & hiMask) != 0L;
        }
    }
    /**
     * A single lexical state exists, which is why setLexState accepts only 0.
     */
    public static final String[] lexStateNames = {
            "DEFAULT",
    };

    /**
     * Supplies characters and token bounds to both matchers; its getImage text becomes the image
     * of any token whose tokenImage entry is null.
     */
    protected CharStream charStream;

    public static final int[] kindTable = {
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1
    };
    /**
     * Holds, for each state, the generation of the last step in which addState pushed it.
     */
    private final int[] lastSeen = new int[33];
    /**
     * Two halves of 33 slots: the states alive for the current character and the states gathered
     * for the next.
     */
    private final int[] stateStack = new int[33 * 2];

    /** Constructor. */
    public QueryLexer(CharStream stream){ this.charStream = stream; }

    /** Constructor. */
    public QueryLexer(CharStream stream, int lexState){
        // reInit runs first, so the stream is attached and the matcher is reset before the lexical
        // state is checked.
        reInit(stream);
        setLexState(lexState);
    }

    /** Reinitialise. */
    public void reInit(CharStream stream)
    {
        // Resets the scan bookkeeping but not kind or curChar, which getNextToken sets again for
        // each token.
        stackTop = matchLength = 0;
        lexState = SavedLexState;
        this.charStream = stream;
        resetState();
    }

    /**
     * Once this runs, no stamp in lastSeen equals generation, so every state can be pushed again.
     */
    private void resetState() {
        generation = Integer.MIN_VALUE + 1;
        for (int i = 33; i-- > 0;)
            lastSeen[i] = Integer.MIN_VALUE;
    }

    /** Reads from another char stream, with the matching state reset. */
    public void setCharStream(CharStream stream) {
        reInit(stream);
    }

    /** Reinitialise. */
    public void reInit(CharStream stream, int lexState) {
        reInit(stream);
        setLexState(lexState);
    }

    /** Switch to specified lex state.
     * @throws ParseException if the lex state is <b>not</b> valid. */
    public void setLexState(int newState) {
        // Only 0 passes. Any other value throws ParseException and leaves lexState unchanged.
        if (newState < 1 && newState >= 0)
            lexState = newState;
        else
            throw new ParseException("Error: Ignoring invalid lexical state : " +
                    newState + ". State unchanged.", 2);
    } // setLexState()

    int lexState = 0;
    int SavedLexState = 0;
    /**
     * Index of the last matched character, counted from 0 at the token's first character, so a
     * match is matchLength+1 characters long; it is -1 for the end-of-input token.
     */
    int matchLength;
    // next free slot on the state stack
    int stackTop;
    private final StringBuilder sharedBuffer = new StringBuilder();
    private StringBuilder currentBuffer = sharedBuffer;
    private int totalLength;
    private int lastLength;
    int generation;
    /**
     * Kind of the best match so far; Integer.MAX_VALUE means no match, which getNextToken reports
     * as a lexical error.
     */
    int kind;
    /**
     * Bit k of word k >> 6 set means a match of kind k is returned, and a clear bit makes
     * getNextToken drop the match and scan again.
     */
    static final long[] skipMask = { 268435425L
    };
    static final long[] tokenMaskL = { 30L
    };
    static final long[] tokenMaskM = { 0x0L
    };
    static final long[] tokenMaskN = { 0x0L
    };

    /** Get the next Token. */
    public Token getNextToken() {
        // Each pass starts a token at the stream, runs both matchers and then returns the token,
        // or discards it and starts again right after it. When nothing matched at all, it reports
        // the error position.
        int curPos = 0;

        do {
            // If beginToken fails the input is exhausted, and a kind-0 token with matchLength -1
            // and tokenImage[0] as its image is returned.
            try { curChar = charStream.beginToken(); }
            catch(Exception e) {
                kind = 0;
                matchLength = -1;
                return makeToken();
            }
            kind = Integer.MAX_VALUE;
            matchLength = 0;
            curPos = matchFirstChar();
            if (kind == Integer.MAX_VALUE)
                break;
            // curPos characters were read, but only matchLength+1 belong to the token, so the
            // surplus goes back to the stream; for example curPos 3 with matchLength 1 backs up
            // one character.
            if(matchLength + 1 < curPos)
                charStream.backup(curPos - matchLength - 1);

            if ((skipMask[kind >> 6] & (1L << (kind & 63))) != 0L) {
                return makeToken();
            }
        } while (true);
        // No kind matched, so the error position starts at the end of the stream's current token
        // bounds, and one probe read tells end of input apart from a bad character.
        int error_line = charStream.getEndLine();
        int error_column = charStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try { charStream.readChar(); charStream.backup(1); }
        catch (IOException e1) {
            EOFSeen = true;
            error_after = (curPos <= 1) ? "" : charStream.getImage();
            // At end of input the column moves past the last character, or to column 0 of the next
            // line after a line break.
            if (curChar == '\n' || curChar == '\r') {
                error_line++;
                error_column = 0;
            }
            else
                error_column++;
        }
        if (!EOFSeen) {
            charStream.backup(1);
            error_after = (curPos <= 1) ? "" : charStream.getImage();
        }
        throw new ParseException(
                EOFSeen, lexState, error_line, error_column, error_after, curChar, 0);
    }

    void applySkipActions(Token matchedToken) {
        switch (kind) {
        }
    }

    void addMatchedLength() {
        // lastLength is the match's character count, and it is added to the running total.
        lastLength = matchLength + 1;
        totalLength += lastLength;
        switch (kind) {
        }
    }

    void applyTokenActions(Token matchedToken) {
        switch (kind) {
        }
    }

    /**
     * Pushes s for the next step unless it was already pushed while handling this character.
     */
    private void addState(int s) {
        if (lastSeen[s] != generation) {
            stateStack[stackTop++] = s;
            lastSeen[s] = generation;
        }
    }

    /**
     * Pushes nextStateTable[start] through nextStateTable[end] inclusive, with no duplicate check.
     */
    private void addStateRange(int start, int end) {
        int st;
        do {
            st = nextStateTable[start];
            stateStack[stackTop++] = st;
        } while (start++ != end);
    }

    private void addStatePair(int start, int start2) {
        addState(start);
        addState(start2);
    }

    /**
     * Covers the same inclusive range as addStateRange but sends each state through addState; for
     * example, (0, 2) adds states 18, 19 and 20.
     */
    private void addStatesFromTable(int start, int end) {
        do { addState(nextStateTable[start]); } while (start++ != end);
    }

    /**
     * Character under examination, shared by both matchers and the error report; it is held as an
     * int, and the range tests and shifts work on it directly.
     */
    protected int curChar;
}
