package com.peldavik.common.queryengine.parser;

/** A query that does not parse: an unknown character sequence or an unexpected token. */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** The last token read successfully (for an unexpected token), else null. */
    public final Token currentToken;
    /** The token kinds that would have been accepted, one sequence per alternative. */
    public final int[][] expectedTokenSequences;
    public final String[] tokenImage;

    public ParseException() {
        this("Invalid query", 0);
    }

    /** reason: 0 lexical error, 2 invalid lexical state (as the lexer reports it). */
    public ParseException(String message, int reason) {
        super(message);
        this.currentToken = null;
        this.expectedTokenSequences = null;
        this.tokenImage = null;
    }

    /** A character sequence the lexer matches to no token. */
    public ParseException(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter,
            int curChar, int reason) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : "\"" + escape(String.valueOf((char) curChar)) + "\" (" + curChar + "), ")
                + "after : \"" + escape(errorAfter) + "\"", reason);
    }

    /** A token the parser did not expect after currentToken. */
    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage,
            String lexicalStateName) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    private static String message(Token currentToken, int[][] expected, String[] tokenImage) {
        StringBuilder expectedText = new StringBuilder();
        for (int[] sequence : expected) {
            expectedText.append("\n    ");
            for (int kind : sequence) {
                expectedText.append(tokenImage[kind]).append(' ');
            }
        }
        Token next = currentToken.next;
        StringBuilder found = new StringBuilder();
        if (next == null || next.kind == ParserConstants.EOF) {
            found.append(tokenImage[ParserConstants.EOF]);
        } else {
            found.append('"').append(escape(next.image)).append('"');
        }
        Token at = next != null ? next : currentToken;
        return "Encountered " + found + " at line " + at.beginLine + ", column " + at.beginColumn + "."
                + (expected.length == 0 ? "" : (expected.length == 1 ? "\nWas expecting:" : "\nWas expecting one of:")
                        + expectedText);
    }

    /** Makes control characters and quotes visible. */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
