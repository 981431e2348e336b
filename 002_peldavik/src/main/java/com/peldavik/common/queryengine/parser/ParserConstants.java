/*
 * Defines the token kind numbers shared by the lexer and the parser, plus a printable image for
 * each kind, which error messages use.
 */
package com.peldavik.common.queryengine.parser;

public interface ParserConstants {

    /**
     * buildTree requires this kind after the last expression.
     */
    int EOF = 0;
    int AND = 5;
    int OR = 6;
    int NOT = 7;
    int EQUALS = 8;
    int NOT_EQUALS = 9;
    int GREATER_THAN = 10;
    int GREATER_THAN_OR_EQUALS = 11;
    int LESS_THAN = 12;
    int LESS_THAN_OR_EQUALS = 13;
    int IN = 14;
    int CONTAINS = 15;
    int EXISTS = 16;
    int IS = 17;
    int HAS = 18;
    int MATCHES_REGEX = 19;
    int MATCHES_GLOB = 20;
    int OPEN_NESTED_EXPRESSION = 21;
    int CLOSE_NESTED_EXPRESSION = 22;
    int PLAIN_TEXT = 23;
    int CONSTANT_TEXT = 24;
    int VALUE_QUOTED_TEXT = 25;
    int VALUE_LIST = 26;
    int VALUE_FUNCTION = 27;

    int DEFAULT = 0;

    /**
     * Indexed by token kind, so the order must follow the constants above. Entries 1 to 4 have no
     * named constant. The 28 entries match the size of the expected-kind array built in
     * QueryParser.createParseError.
     */
    String[] tokenImages = {
            "<EOF>",
            "\" \"",
            "\"\\t\"",
            "\"\\n\"",
            "\"\\r\"",
            "\"AND\"",
            "\"OR\"",
            "\"NOT\"",
            "\"=\"",
            "\"!=\"",
            "\">\"",
            "\">=\"",
            "\"<\"",
            "\"<=\"",
            "\"IN\"",
            "\"CONTAINS\"",
            "\"EXISTS\"",
            "\"IS\"",
            "\"HAS\"",
            "\"~=\"",
            "\"*=\"",
            "\"(\"",
            "\")\"",
            "<P_TEXT>",
            "<C_TEXT>",
            "<V_QUOTED_TEXT>",
            "<V_LIST>",
            "<V_FUNCTION>",
    };
}
