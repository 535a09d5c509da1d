/*
 * Models one comparison as left operand text, an operator string and right operand text, each side
 * optionally paired with a parsed ColumnExpression. The text parts and the column expressions are
 * set separately and nothing keeps them in step, so getExpression reads only the text while
 * toString shows both.
 */
package midavia.column;

import midavia.common.CommonUtils;

public class Condition {

    /**
     * All five parts start null and stay null until a setter is called.
     */
    private String leftStatement = null;
    private String condition = null;
    private String rightStatement = null;
    private ColumnExpression leftColumnClause = null;
    private ColumnExpression rightColumnClause = null;

    public String getLeftStatement() {
        return leftStatement;
    }

    public void setLeftStatement(String leftStatement) {
        this.leftStatement = leftStatement;
    }

    public void setLeftColumnClause(ColumnExpression leftColumnClause) {
        this.leftColumnClause = leftColumnClause;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setRightColumnClause(ColumnExpression rightColumnClause) {
        this.rightColumnClause = rightColumnClause;
    }

    public String getRightStatement() {
        return rightStatement;
    }

    public void setRightStatement(String rightStatement) {
        this.rightStatement = rightStatement;
    }

    public ColumnExpression getLeftColumnClause() {
        return leftColumnClause;
    }

    public ColumnExpression getRightColumnClause() {
        return rightColumnClause;
    }

    /**
     * Joins the three text parts with single spaces, and any unset part shows as the word null;
     * left "a", operator "=" and an unset right side give "a = null".
     */
    public String getExpression() {
        return leftStatement + " " + condition + " " + rightStatement;
    }

    /**
     * Each column-expression line appears only when that expression is set, prefixed with a dash
     * under its text line, and the last line has no trailing separator.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("leftStatement:" + leftStatement + CommonUtils.LINE_SEPARATOR);
        if (leftColumnClause != null) {
            res.append("-leftColumnClause:" + leftColumnClause + CommonUtils.LINE_SEPARATOR);
        }
        res.append("condition:" + condition + CommonUtils.LINE_SEPARATOR);
        res.append("rightStatement:" + rightStatement + CommonUtils.LINE_SEPARATOR);
        if (rightColumnClause != null) {
            res.append("-rightColumnClause:" + rightColumnClause);
        }
        return res.toString();
    }

}
