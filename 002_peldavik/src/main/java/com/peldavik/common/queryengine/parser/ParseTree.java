/*
 * Collects the parser's output as two flat lists: ExpressionNode elements in source order, and the
 * query's text pieces in the order they were consumed. Both lists are created on first add, so
 * getElements and getTexts return null until then.
 */
package com.peldavik.common.queryengine.parser;

import java.util.ArrayList;
import java.util.List;

public class ParseTree {
    private List texts;
    private List elements;

    public ParseTree() {
    }

    public void addElement(ExpressionNode node) {
        if (elements == null) {
            elements = new ArrayList<>();
        }
        elements.add(node);
    }

    public void addText(String text) {
        if (texts == null) {
            texts = new ArrayList<>();
        }
        texts.add(text);
    }

    public void addTexts(List textList) {
        if (texts == null) {
            texts = new ArrayList<>();
        }
        texts.addAll(textList);
    }

    public List getElements() {
        return elements;
    }

    public ExpressionNode getLastElement() {
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        // Returns null for an absent or empty list instead of throwing.
        return (ExpressionNode) elements.get(elements.size() - 1);
    }

    public List getTexts() {
        return texts;
    }
}
