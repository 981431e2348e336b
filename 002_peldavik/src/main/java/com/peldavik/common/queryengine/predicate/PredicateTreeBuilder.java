/*
 * Parses the element list by recursive descent into a tree of Nodes, expands that tree into
 * conjunctions of PredicateBuilders, then builds those into lists of predicates with duplicates
 * removed. The steps share state through next, root, conjunctions and predicates, so the calls
 * must run in order. normalize reads root, which parse sets, and simplify reads conjunctions,
 * which normalize sets. getPredicates returns null until simplify has run. normalize changes the
 * leaf builders in place, so it runs once for each parse.
 */
package com.peldavik.common.queryengine.predicate;

import com.peldavik.common.queryengine.parser.ExpressionNode;
import com.peldavik.common.queryengine.parser.LogicalOperator;
import com.peldavik.common.queryengine.parser.NestingToken;
import com.peldavik.common.queryengine.predicate.parser.TokenizerException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the elements of a parsed query (conditions, AND, OR, NOT, parentheses) into predicates in
 * disjunctive normal form: a list of conjunctions, any of which matches. AND binds tighter than
 * OR; NOT applies to the condition or parenthesised expression after it.
 *
 * <p>Use: {@link #fromTokens}, then {@link #parse()}, {@link #normalize()}, {@link #simplify()}
 * and {@link #getPredicates()}.
 */
public class PredicateTreeBuilder {

    /** A node of the expression tree: a condition (leaf) or AND/OR of children. */
    private static final class Node {
        /**
         * Null for a leaf; NOT, AND or OR for an inner node. A NOT node always has exactly one
         * child.
         */
        final LogicalOperator operator;
        final List<Node> children = new ArrayList<>();
        final PredicateBuilder predicate;

        Node(LogicalOperator operator) {
            this.operator = operator;
            this.predicate = null;
        }

        Node(PredicateBuilder predicate) {
            this.operator = null;
            this.predicate = predicate;
        }
    }

    /**
     * next is the cursor into elements, shared by the parse methods. Each method consumes what it
     * recognises and leaves next on the first element it does not use.
     */
    private final List<ExpressionNode> elements;
    private int next;
    private Node root;
    private List<List<PredicateBuilder>> conjunctions;
    private List<List<MRCQUERYRUNNER$QueryPredicate>> predicates;

    private PredicateTreeBuilder(List<ExpressionNode> elements) {
        // A null list becomes empty, so parse then fails with "Incomplete query".
        this.elements = elements == null ? new ArrayList<>() : elements;
    }

    public static PredicateTreeBuilder fromTokens(List elements) {
        return new PredicateTreeBuilder((List<ExpressionNode>) elements);
    }

    /** Builds the expression tree; TokenizerException if the elements form no expression. */
    public void parse() throws ErrorResponseException {
        // Resetting the cursor lets parse run again over the same elements.
        next = 0;
        root = parseOr();
        // Elements can be left over after a complete expression. In "a ) b", parseOr stops at ")"
        // because it is neither AND nor OR.
        if (next != elements.size()) {
            throw new TokenizerException("Unexpected element at position " + next);
        }
    }

    private Node parseOr() throws ErrorResponseException {
        Node left = parseAnd();
        // A single operand is returned without a wrapper node. Repeated ORs are collected into one
        // flat node, so "a OR b OR c" gives one OR with three children.
        if (!peek(LogicalOperator.OR)) {
            return left;
        }
        Node or = new Node(LogicalOperator.OR);
        or.children.add(left);
        while (peek(LogicalOperator.OR)) {
            next++;
            or.children.add(parseAnd());
        }
        return or;
    }

    private Node parseAnd() throws ErrorResponseException {
        // Each OR operand is parsed here, which is why AND binds tighter: "a OR b AND c" becomes
        // OR(a, AND(b, c)).
        Node left = parseUnary();
        if (!peek(LogicalOperator.AND)) {
            return left;
        }
        Node and = new Node(LogicalOperator.AND);
        and.children.add(left);
        while (peek(LogicalOperator.AND)) {
            next++;
            and.children.add(parseUnary());
        }
        return and;
    }

    private Node parseUnary() throws ErrorResponseException {
        if (next >= elements.size()) {
            throw new TokenizerException("Incomplete query");
        }
        // The element is consumed before its kind is known. The error message therefore reports
        // next - 1.
        ExpressionNode element = elements.get(next++);
        if (element.getLogicalOperator() == LogicalOperator.NOT) {
            Node not = new Node(LogicalOperator.NOT);
            // NOT takes only the next unary operand. "NOT a AND b" negates only a, and "NOT NOT a"
            // nests two NOT nodes.
            not.children.add(parseUnary());
            return not;
        }
        if (element.getNestingToken() == NestingToken.OPEN_NESTED_EXPRESSION) {
            // Inside parentheses, precedence starts again from OR. The matching close element must
            // come next.
            Node inner = parseOr();
            if (next >= elements.size()
                    || elements.get(next).getNestingToken() != NestingToken.CLOSE_NESTED_EXPRESSION) {
                throw new TokenizerException("Missing closing parenthesis");
            }
            next++;
            return inner;
        }
        // Reached for an element that is none of NOT, an open parenthesis or a condition, such as
        // a leading AND or a stray close parenthesis.
        if (element.getCondition() == null) {
            throw new TokenizerException("Expected a condition at position " + (next - 1));
        }
        return new Node(new PredicateBuilder(element.getCondition()));
    }

    private boolean peek(LogicalOperator operator) {
        return next < elements.size() && elements.get(next).getLogicalOperator() == operator;
    }

    /** Pushes NOT down to the conditions (De Morgan) and expands the tree into conjunctions. */
    public void normalize() {
        conjunctions = toDnf(root, false);
    }

    /**
     * Returns the node as a list of conjunctions. negated carries any NOT from above down to the
     * leaves.
     */
    private static List<List<PredicateBuilder>> toDnf(Node node, boolean negated) {
        List<List<PredicateBuilder>> result = new ArrayList<>();
        if (node.predicate != null) {
            if (negated) {
                // The invert flag is toggled on the builder itself, not on a copy.
                node.predicate.toggleInvert();
            }
            List<PredicateBuilder> single = new ArrayList<>();
            single.add(node.predicate);
            result.add(single);
            return result;
        }
        if (node.operator == LogicalOperator.NOT) {
            return toDnf(node.children.get(0), !negated);
        }
        // Under negation AND becomes OR and OR becomes AND.
        boolean isOr = (node.operator == LogicalOperator.OR) != negated;
        if (isOr) {
            // Children keep the same negation flag, which applies De Morgan's law. The union of
            // their conjunctions is the result.
            for (Node child : node.children) {
                result.addAll(toDnf(child, negated));
            }
            return result;
        }
        // AND starts from one empty conjunction and takes the cross product with each child. For
        // (a OR b) AND (c OR d), the first child gives [[a],[b]] and the second gives
        // [[a,c],[a,d],[b,c],[b,d]]. The count multiplies with each child.
        result.add(new ArrayList<>());
        for (Node child : node.children) {
            List<List<PredicateBuilder>> childDnf = toDnf(child, negated);
            List<List<PredicateBuilder>> product = new ArrayList<>();
            for (List<PredicateBuilder> left : result) {
                for (List<PredicateBuilder> right : childDnf) {
                    List<PredicateBuilder> combined = new ArrayList<>(left);
                    combined.addAll(right);
                    product.add(combined);
                }
            }
            result = product;
        }
        return result;
    }

    /** Builds the predicates and drops repeated predicates and repeated conjunctions. */
    public void simplify() throws ErrorResponseException {
        // Conjunctions are compared as ordered lists, so [a,b] and [b,a] both stay. The first-seen
        // order is kept.
        Set<List<MRCQUERYRUNNER$QueryPredicate>> unique = new LinkedHashSet<>();
        for (List<PredicateBuilder> conjunction : conjunctions) {
            // Within a conjunction, a repeated predicate is dropped, so "a AND a" becomes [a].
            Set<MRCQUERYRUNNER$QueryPredicate> built = new LinkedHashSet<>();
            for (PredicateBuilder predicate : conjunction) {
                built.add(predicate.build());
            }
            unique.add(new ArrayList<>(built));
        }
        predicates = new ArrayList<>(unique);
    }

    /** The conjunctions, each a list of MRCQUERYRUNNER$QueryPredicate. */
    public List getPredicates() {
        return predicates;
    }
}
