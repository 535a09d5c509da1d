/*
 * Gives the app's package a ColumnExpression node; both constructors only pass their argument on,
 * one from text and one from a sign code.
 */
package app.format;

import midavia.column.ColumnExpression;

/**
 * A node of ExpressionEvaluator.parseExpression: the engine's ColumnExpression (text, sign,
 * sub-nodes and function name), the same parse on the app's side.
 */
public class ExpressionNode extends ColumnExpression {

    /** A node with the '+' sign. */
    public ExpressionNode(String text) {
        super(text);
    }

    /** An empty node with the sign given as its char code ('+' 43, '-' 45, '*' 42, '/' 47). */
    public ExpressionNode(byte signCharCode) {
        super(signCharCode);
    }
}
