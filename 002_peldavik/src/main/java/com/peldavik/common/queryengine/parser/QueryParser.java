/*
 * Turns a query string into a ParseTree by recursive descent, appending nodes and text pieces to
 * the shared tree field as it goes instead of building nested objects. buildTree calls
 * parseLogical, which alternates parseUnary and parseConnective; parseUnary either recurses into a
 * parenthesised group or calls parseComparison, which assembles a Condition from subject, NOTs,
 * operator and value. Tokens arrive from QueryLexer as a linked chain: fetchLookahead reads the
 * next kind into the lookahead cache, and consume moves forward and checks that kind. Each
 * decision point stamps tokenIndex into expectedMasks, and createParseError combines those stamps
 * with expectedBitmasks to list the kinds that would have been accepted.
 */
package com.peldavik.common.queryengine.parser;

import java.util.ArrayList;
import java.util.List;

public class QueryParser implements ParserConstants {

    /**
     * Replaced by a fresh ParseTree on each buildTree call and appended to by every parse method.
     */
    ParseTree tree;

    /**
     * Builds a new parser for one query and returns its tree; any syntax error surfaces as
     * ParseException.
     */
    public static ParseTree parse(String query, boolean isCatalog) throws ParseException {
        if (isCatalog) {
            // In catalog mode every *= and ~= gets spaces around it, e.g. "a*=b" becomes "a *= b";
            // text that is already spaced just gains extra spaces.
            query = query.replaceAll("\\*=", " *= ");
            query = query.replaceAll("\\~=", " ~= ");
        }
        return new QueryParser(query).buildTree();
    }

    /**
     * Resets the tree, parses one logical expression and then requires end of input with
     * consume(0), so trailing tokens such as an unmatched ")" raise ParseException.
     */
    public final ParseTree buildTree() throws ParseException {
        tree = new ParseTree();
        parseLogical();
        consume(0);
        return tree;
    }

    /**
     * Follows the grammar unary (AND|OR unary)*, appended flat with no precedence applied here,
     * e.g. "a=1 AND b=2 OR c=3" yields the elements condition, AND, condition, OR, condition.
     */
    public final void parseLogical() throws ParseException {
        parseUnary();
        while (true) {
            // lookahead is -1 when no next kind is cached, and fetchLookahead then reads one
            // without consuming it; every decision below repeats this check.
            switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                case OR:
                case AND:
                    parseConnective();
                    parseUnary();
                    break;
                default:
                    // Stamps the position where the loop stopped, so a later error at this same
                    // token also reports the kinds accepted here.
                    expectedMasks[0] = tokenIndex;
                    return;
            }
        }
    }

    /**
     * Parses optional NOTs and then either a parenthesised group or one comparison; when a NOT
     * node is added it comes before the nodes it applies to.
     */
    public final void parseUnary() throws ParseException {
        List<String> modifiers = parseModifiers();
        // An odd number of NOT modifiers adds a single NOT node
        if (modifiers.size() % 2 > 0) {
            tree.addElement(new ExpressionNode(LogicalOperator.NOT));
        }
        // Every NOT image stays in texts even when pairs cancel, e.g. "NOT NOT a=1" adds no NOT
        // node but two "NOT" texts.
        tree.addTexts(modifiers);
        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
            case OPEN_NESTED_EXPRESSION:
                // OPEN and CLOSE nodes bracket whatever the recursive parseLogical appends; a
                // missing ")" fails in consume.
                consume(OPEN_NESTED_EXPRESSION);
                tree.addElement(new ExpressionNode(NestingToken.OPEN_NESTED_EXPRESSION));
                tree.addText("(");
                parseLogical();
                consume(CLOSE_NESTED_EXPRESSION);
                tree.addElement(new ExpressionNode(NestingToken.CLOSE_NESTED_EXPRESSION));
                tree.addText(")");
                break;
            case PLAIN_TEXT:
                parseComparison();
                break;
            default:
                // consume(-1) asks for a kind that no constant uses, which raises the detailed
                // error from createParseError, built from the stamps at the current tokenIndex.
                expectedMasks[1] = tokenIndex;
                consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Consumes one AND or OR, appending its node and the token image as written.
     */
    public final void parseConnective() throws ParseException {
        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
            case AND:
                Token andToken = consume(AND);
                tree.addElement(new ExpressionNode(LogicalOperator.AND));
                tree.addText(andToken.image);
                break;
            case OR:
                Token orToken = consume(OR);
                tree.addElement(new ExpressionNode(LogicalOperator.OR));
                tree.addText(orToken.image);
                break;
            default:
                expectedMasks[2] = tokenIndex;
                consume(-1);
                throw new ParseException();
        }
    }

    /**
     * Appends the finished Condition as one node only after subject, operator and value have all
     * parsed; texts are appended as each token is consumed, so a failure leaves earlier texts in
     * the tree but no condition node.
     */
    public final void parseComparison() throws ParseException {
        Condition c = new Condition();
        Token t = consume(PLAIN_TEXT);
        c.setSubject(new Subject(t));
        tree.addText(t.image);

        // Check Comparison
        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
            // NOTs placed before the operator are handled in this branch, e.g. "a NOT CONTAINS b";
            // IS and HAS take their NOTs after the operator and are handled further down.
            case NOT:
            case EQUALS:
            case NOT_EQUALS:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUALS:
            case IN:
            case CONTAINS:
            case EXISTS:
            case MATCHES_REGEX:
            case MATCHES_GLOB: {
                List<String> modifiers = parseModifiers();
                // Set negation if odd number of modifiers
                c.setNegated(modifiers.size() % 2 > 0);
                tree.addTexts(modifiers);
                switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                    // These operators take a single text, quoted or function value; IN, CONTAINS
                    // and EXISTS have their own cases below.
                    case EQUALS:
                    case NOT_EQUALS:
                    case GREATER_THAN:
                    case GREATER_THAN_OR_EQUALS:
                    case LESS_THAN:
                    case LESS_THAN_OR_EQUALS:
                    case MATCHES_REGEX:
                    case MATCHES_GLOB: {
                        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                            case EQUALS:
                                t = consume(EQUALS);
                                c.setComparison(new Comparison(Operator.EQUALS, t));
                                tree.addText(t.image);
                                break;
                            case NOT_EQUALS:
                                // For example, "a != 1" ends with negated true and "a NOT != 1"
                                // ends with negated false, both stored as Operator.EQUALS with
                                // "!=" as the Comparison text.
                                t = consume(NOT_EQUALS);
                                c.setComparison(new Comparison(Operator.EQUALS, t));
                                // "!=" is EQUALS with the negation flipped
                                c.setNegated(!c.isNegated());
                                tree.addText(t.image);
                                break;
                            case GREATER_THAN:
                                t = consume(GREATER_THAN);
                                c.setComparison(new Comparison(Operator.GREATER_THAN, t));
                                tree.addText(t.image);
                                break;
                            case GREATER_THAN_OR_EQUALS:
                                t = consume(GREATER_THAN_OR_EQUALS);
                                c.setComparison(new Comparison(Operator.GREATER_THAN_OR_EQUALS, t));
                                tree.addText(t.image);
                                break;
                            case LESS_THAN:
                                t = consume(LESS_THAN);
                                c.setComparison(new Comparison(Operator.LESS_THAN, t));
                                tree.addText(t.image);
                                break;
                            case LESS_THAN_OR_EQUALS:
                                t = consume(LESS_THAN_OR_EQUALS);
                                c.setComparison(new Comparison(Operator.LESS_THAN_OR_EQUALS, t));
                                tree.addText(t.image);
                                break;
                            case MATCHES_REGEX:
                                t = consume(MATCHES_REGEX);
                                c.setComparison(new Comparison(Operator.MATCHES_REGEX, t));
                                tree.addText(t.image);
                                break;
                            case MATCHES_GLOB:
                                t = consume(MATCHES_GLOB);
                                c.setComparison(new Comparison(Operator.MATCHES_GLOB, t));
                                tree.addText(t.image);
                                break;
                            default:
                                expectedMasks[5] = tokenIndex;
                                consume(-1);
                                throw new ParseException();
                        }

                        // Get value
                        Value value;
                        // Plain, constant and quoted text go through parseValue and function
                        // tokens through parseFunction; a list token reaches the default case and
                        // fails.
                        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                            case PLAIN_TEXT:
                            case CONSTANT_TEXT:
                            case VALUE_QUOTED_TEXT:
                                value = parseValue();
                                break;
                            case VALUE_FUNCTION:
                                value = parseFunction();
                                break;
                            default:
                                expectedMasks[6] = tokenIndex;
                                consume(-1);
                                throw new ParseException();
                        }
                        c.setValue(value);
                        tree.addText(value.text);
                        break;
                    }

                    // IN accepts only a list token, and parseList throws on anything else.
                    case IN: {
                        t = consume(IN);
                        c.setComparison(new Comparison(Operator.IN, t));
                        tree.addText(t.image);
                        Value list = parseList();
                        c.setValue(list);
                        tree.addText(list.text);
                        break;
                    }

                    case CONTAINS: {
                        t = consume(CONTAINS);
                        c.setComparison(new Comparison(Operator.CONTAINS, t));
                        tree.addText(t.image);
                        // CONTAINS is the only operator that accepts either a single value or a
                        // list.
                        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                            case PLAIN_TEXT:
                            case CONSTANT_TEXT:
                            case VALUE_QUOTED_TEXT:
                            case VALUE_FUNCTION: {
                                Value value;
                                switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                                    case PLAIN_TEXT:
                                    case CONSTANT_TEXT:
                                    case VALUE_QUOTED_TEXT:
                                        value = parseValue();
                                        break;
                                    case VALUE_FUNCTION:
                                        value = parseFunction();
                                        break;
                                    default:
                                        expectedMasks[3] = tokenIndex;
                                        consume(-1);
                                        throw new ParseException();
                                }
                                c.setValue(value);
                                tree.addText(value.text);
                                break;
                            }
                            case VALUE_LIST: {
                                Value list = parseList();
                                c.setValue(list);
                                tree.addText(list.text);
                                break;
                            }
                            default:
                                expectedMasks[4] = tokenIndex;
                                consume(-1);
                                throw new ParseException();
                        }
                        break;
                    }

                    // EXISTS takes no value, so the Condition value stays null, and an empty
                    // string is appended in place of the EXISTS image.
                    case EXISTS:
                        t = consume(EXISTS);
                        c.setComparison(new Comparison(Operator.EXISTS, t));
                        tree.addText("");
                        break;

                    default:
                        expectedMasks[7] = tokenIndex;
                        consume(-1);
                        throw new ParseException();
                }
                break;
            }

            // IS and HAS read their NOTs after the operator, e.g. "a IS NOT b" gives Operator.IS
            // with negated true. "a NOT IS b" enters the first branch instead, where IS is
            // rejected.
            case IS:
            case HAS: {
                switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                    case IS:
                        t = consume(IS);
                        c.setComparison(new Comparison(Operator.IS, t));
                        tree.addText(t.image);
                        break;
                    case HAS:
                        t = consume(HAS);
                        c.setComparison(new Comparison(Operator.HAS, t));
                        tree.addText(t.image);
                        break;
                    default:
                        expectedMasks[8] = tokenIndex;
                        consume(-1);
                        throw new ParseException();
                }
                List<String> modifiers = parseModifiers();
                // Set negation if odd number of modifiers
                c.setNegated(modifiers.size() % 2 > 0);
                tree.addTexts(modifiers);
                Value value;
                switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                    case PLAIN_TEXT:
                    case CONSTANT_TEXT:
                    case VALUE_QUOTED_TEXT:
                        value = parseValue();
                        break;
                    case VALUE_FUNCTION:
                        value = parseFunction();
                        break;
                    default:
                        expectedMasks[9] = tokenIndex;
                        consume(-1);
                        throw new ParseException();
                }
                c.setValue(value);
                tree.addText(value.text);
                break;
            }

            default:
                expectedMasks[10] = tokenIndex;
                consume(-1);
                throw new ParseException();
        }
        tree.addElement(new ExpressionNode(c));
    }

    /**
     * Collects consecutive NOT images and returns an empty list when the next token is anything
     * else; callers use only the list's size parity and its texts.
     */
    public final List parseModifiers() throws ParseException {
        List<String> modifiers = new ArrayList<>();
        while (true) {
            switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
                case NOT:
                    Token t = consume(NOT);
                    modifiers.add(t.image);
                    break;

                default:
                    // The loop always leaves through here, so the stamp is set even on success;
                    // this is how an optional token still shows up in a later error at the same
                    // position.
                    expectedMasks[11] = tokenIndex;
                    return modifiers;
            }
        }
    }

    /**
     * PLAIN_TEXT and CONSTANT_TEXT both map to ValueKind.TEXT, so the Value no longer tells the
     * two apart; VALUE_QUOTED_TEXT maps to QUOTED_TEXT.
     */
    public final Value parseValue() throws ParseException {
        Value v;
        switch ((lookahead == -1) ? fetchLookahead() : lookahead) {
            case PLAIN_TEXT:
                Token t = consume(PLAIN_TEXT);
                v = new Value(ValueKind.TEXT, t);
                break;
            case CONSTANT_TEXT:
                t = consume(CONSTANT_TEXT);
                v = new Value(ValueKind.TEXT, t);
                break;
            case VALUE_QUOTED_TEXT:
                t = consume(VALUE_QUOTED_TEXT);
                v = new Value(ValueKind.QUOTED_TEXT, t);
                break;
            default:
                expectedMasks[12] = tokenIndex;
                consume(-1);
                throw new ParseException();
        }
        return v;
    }

    /**
     * Requires a VALUE_FUNCTION token and builds the Value from that single token.
     */
    public final Value parseFunction() throws ParseException {
        Token t = consume(VALUE_FUNCTION);
        return new Value(ValueKind.FUNCTION, t);
    }

    /**
     * Requires a VALUE_LIST token and keeps the list as its raw token text without splitting it.
     */
    public final Value parseList() throws ParseException {
        Token t = consume(VALUE_LIST);
        return new Value(ValueKind.LIST, t);
    }

    /**
     * Has one slot per decision point, each holding the tokenIndex at which that point last took
     * its default case; -1 means never, and no tokenIndex can equal -1.
     */
    private final int expectedMasks[] = new int[13];
    /**
     * Parallel to expectedMasks: when slot i matches the failing position, each set bit k in entry
     * i marks kind k as expected.
     */
    private static int[] expectedBitmasks;

    private static void initBitmasks() {
        expectedBitmasks = new int[] {
                0x60,
                0xa00000,
                0x60,
                0xb800000,
                0xf800000,
                0x183f00,
                0xb800000,
                0x19ff00,
                0x60000,
                0xb800000,
                0x1fff80,
                0x80,
                0x3800000,
        };
    }

    static {
        initBitmasks();
    }

    public QueryParser(CharSource stream) {
        charStream = new CharStream(stream, 1, 1);
        tokenSource = new QueryLexer(charStream);
        currentToken = new Token();
        lookahead = -1;
        tokenIndex = 0;
        for (int i = 0; i < expectedMasks.length; i++) {
            expectedMasks[i] = -1;
        }
    }

    public QueryParser(String s) {
        this(new StringCharSource(s));
    }

    /**
     * Uses a lexer supplied by the caller and leaves charStream null; setStream creates a
     * CharStream later if needed.
     */
    public QueryParser(QueryLexer tokenSource) {
        this.tokenSource = tokenSource;
        currentToken = new Token();
        lookahead = -1;
        tokenIndex = 0;
        for (int i = 0; i < expectedMasks.length; i++) {
            expectedMasks[i] = -1;
        }
    }

    public void setText(String s) {
        setStream(new StringCharSource(s));
    }

    /**
     * Swaps the lexer and discards the buffered tokens and error stamps; tree keeps its contents
     * until the next buildTree call.
     */
    public void setTokenSource(QueryLexer tokenSource) {
        this.tokenSource = tokenSource;
        currentToken = new Token();
        lookahead = -1;
        tokenIndex = 0;
        for (int i = 0; i < expectedMasks.length; i++) {
            expectedMasks[i] = -1;
        }
    }

    /**
     * Reuses an existing CharStream through reInit, creates a lexer only when none exists, and
     * always points the lexer at the stream; it then resets position state the same way the
     * constructors do.
     */
    public void setStream(CharSource stream) {
        if (charStream == null) {
            charStream = new CharStream(stream, 1, 1);
        } else {
            charStream.reInit(stream, 1, 1);
        }
        if (tokenSource == null) {
            tokenSource = new QueryLexer(charStream);
        }
        tokenSource.setCharStream(charStream);
        currentToken = new Token();
        lookahead = -1;
        tokenIndex = 0;
        for (int i = 0; i < expectedMasks.length; i++) {
            expectedMasks[i] = -1;
        }
    }

    public QueryLexer tokenSource;
    CharStream charStream;
    /**
     * Holds the last consumed token; its next links buffer the tokens already read from the lexer.
     */
    public Token currentToken;
    /**
     * Set by fetchLookahead to the buffered token after currentToken, or null when the lexer had
     * to be called.
     */
    public Token nextToken;
    private int lookahead;
    /**
     * Counts the tokens consumed so far and serves as the position stamp compared in
     * createParseError.
     */
    private int tokenIndex;

    /**
     * Moves to the next token, taking it from the chain or from the lexer, and returns it if its
     * kind matches. On a mismatch it steps back, leaving currentToken and tokenIndex at the last
     * good position with the unmatched token still buffered, then records the wanted kind and
     * throws.
     */
    private Token consume(int kind) throws ParseException {
        Token result;
        if ((result = currentToken).next != null) {
            currentToken = currentToken.next;
        } else {
            currentToken = currentToken.next = tokenSource.getNextToken();
        }
        lookahead = -1;
        if (currentToken.kind == kind) {
            tokenIndex++;
            return currentToken;
        }
        currentToken = result;
        pendingExpected = kind;
        throw createParseError();
    }

    /**
     * Moves one token forward without checking its kind and counts it in tokenIndex.
     */
    public final Token advance() {
        if (currentToken.next != null) {
            currentToken = currentToken.next;
        } else {
            currentToken = currentToken.next = tokenSource.getNextToken();
        }
        lookahead = -1;
        tokenIndex++;
        return currentToken;
    }

    /**
     * Returns the token n places after currentToken without moving, reading from the lexer and
     * buffering as needed; peek(0) returns currentToken itself.
     */
    public final Token peek(int n) {
        Token t = currentToken;
        for (int i = 0; i < n; i++) {
            if (t.next != null) {
                t = t.next;
            } else {
                t = t.next = tokenSource.getNextToken();
            }
        }
        return t;
    }

    /**
     * Reads from the lexer only when the chain ends at currentToken, so repeated calls return the
     * same kind without consuming anything.
     */
    private int fetchLookahead() {
        if ((nextToken = currentToken.next) == null) {
            return lookahead = (currentToken.next = tokenSource.getNextToken()).kind;
        } else {
            return lookahead = nextToken.kind;
        }
    }

    private List expectedSequences = new ArrayList();
    private int[] currentSequence;
    /**
     * Holds the kind the failing consume wanted, or -1; createParseError reads it and resets it.
     */
    private int pendingExpected = -1;
    private boolean finished;

    /**
     * Collects the valid kinds at the failing token: pendingExpected plus every bit of each
     * bitmask whose slot equals tokenIndex. For "(a=1", the final consume(CLOSE_NESTED_EXPRESSION)
     * fails on the token after "1", and parseLogical stamped slot 0 at that same position, so kind
     * 22 is listed together with slot 0's kinds, in ascending order.
     */
    public ParseException createParseError() {
        expectedSequences.clear();
        boolean[] expectedArray = new boolean[28];

        if (pendingExpected >= 0) {
            expectedArray[pendingExpected] = true;
            // Reset here so a later error does not report a stale kind.
            pendingExpected = -1;
        }

        for (int i = 0; i < expectedMasks.length; i++) {
            // Only decisions stamped at the failing position count; older stamps hold smaller
            // tokenIndex values.
            if (expectedMasks[i] == tokenIndex) {
                for (int j = 0; j < 32; j++) {
                    if ((expectedBitmasks[i] & (1 << j)) != 0) {
                        expectedArray[j] = true;
                    }
                }
            }
        }

        for (int i = 0; i < 28; i++) {
            if (expectedArray[i]) {
                currentSequence = new int[1];
                currentSequence[0] = i;
                expectedSequences.add(currentSequence);
            }
        }

        int[][] expectedList = new int[expectedSequences.size()][];
        for (int i = 0; i < expectedSequences.size(); i++) {
            expectedList[i] = (int[]) expectedSequences.get(i);
        }

        return new ParseException(
                currentToken,
                expectedList,
                tokenImages,
                (tokenSource == null) ? null : QueryLexer.lexStateNames[tokenSource.lexState]);
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void beforeParse() {
    }

    public final void afterParse() {
    }
}
