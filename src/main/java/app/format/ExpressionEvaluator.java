/*
 * Parses and evaluates a small expression language over field values. The keyword and operator
 * predicates recognise tokens, mostly case-insensitively for function names and case-sensitively
 * for the upper-case type keywords. parseExpression builds an ExpressionNode tree by stripping
 * outer parentheses, splitting at + and -, then at * and /, and recursing on each part; function
 * calls become named nodes whose children come from parseArgumentList. At run time
 * evaluateFunction dispatches by name to one evaluate method per function, applyArithmetic
 * combines operands, and compareValues returns a bit mask that evaluateCondition reads through the
 * isXxxBit helpers. formatLiteral, parseLiteral, convertToType and resolveTypedValue move values
 * between text, typed objects and placeholder results, and every member is static, so no state is
 * shared between calls.
 */
package app.format;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;

public class ExpressionEvaluator {
    /**
     * Upper(Text): exactly one argument is accepted and any other count raises SQLException. The
     * argument is turned into text by GeneralUtil.asText and then upper-cased by
     * GeneralUtil.toUpperLocale.
     */
    public static Object evaluateUpper(String str, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(str + "(Text) usage is valid!");
        }
        return GeneralUtil.toUpperLocale(GeneralUtil.asText(args[0]));
    }

    /**
     * Matches only the exact upper-case keywords INTEGER or SMALLINT, because both checks use
     * equals rather than equalsIgnoreCase.
     */
    public static boolean isSmallIntOrInteger(String value) {
        return isIntegerType(value) || isSmallIntType(value);
    }

    /**
     * parseExpression uses this test to decide whether a leading token opens a function call. It
     * covers the four aggregates and every name listed in isBuiltinFunction.
     */
    public static boolean isFunctionOrAggregate(String str) {
        return (isAggregateFunction(str) || isBuiltinFunction(str));
    }

    /**
     * ValueFromLocale(Key[, Arg1..Arg4]): spaces in the key become dots before the resource
     * lookup. When the lookup gives null, the key text is returned as written. With one argument
     * the looked-up text is returned as is; otherwise args[1] to args[4] fill the template, and
     * each slot beyond argc is passed as null. Example: ("screen title", "A") looks up
     * "screen.title" and formats it with "A", null, null, null.
     */
    private static Object evaluateValueFromLocale(String str, Object[] args, short argc) throws Exception {
        if (argc < 1 || argc > 5) {
            throw new SQLException(str + "(Key [,Arg1] [,Arg2] [,Arg3] [,Arg4]) usage is valid!");
        }
        String str2 = GeneralUtil.asText(args[0]);
        String resourceOrKeyOrNull = GeneralUtil.lookupResourceOrNull(GeneralUtil.replaceAll(str2, " ", "."));
        return resourceOrKeyOrNull == null ? str2 : (argc <= 1) ? resourceOrKeyOrNull : GeneralUtil.formatTemplate(resourceOrKeyOrNull, GeneralUtil.asText(args[1]), (argc <= 2) ? null : GeneralUtil.asText(args[2]), (argc <= 3) ? null : GeneralUtil.asText(args[3]), (argc <= 4) ? null : GeneralUtil.asText(args[4]));
    }

    public static boolean isLongBinaryType(String value) {
        return (value != null && value.equals("LONGBINARY"));
    }

    /**
     * True for Count, Sum, Min or Max in any letter case. resolveTypedValue and evaluateFunction
     * treat these names like the other functions.
     */
    public static boolean isAggregateFunction(String str) {
        return (isCountFunction(str) || isSumFunction(str) || isMinFunction(str) || isMaxFunction(str));
    }

    /**
     * WeekDay([Date][, DifWeek]): without arguments it gives today's day of week. Otherwise
     * parseDateArgs supplies the calendar and an optional offset, which counts in weeks. The
     * offset is multiplied by 7 and truncated to whole days, so 1.5 weeks becomes (int) 10.5 = 10
     * days. The result is narrowed to a byte.
     */
    public static Object evaluateWeekDay(String fnName, Object[] functionParams, short functionParamsSize) throws Exception {
        int weekDayInt;
        if (functionParamsSize <= 0) {
            weekDayInt = GeneralUtil.currentDayOfWeek();
        } else {
            HashMap parseDateArgs = ExpressionEvaluator.parseDateArgs(fnName, functionParams);
            Calendar weekCal;
            Calendar calendarInstance = (Calendar) parseDateArgs.get("cal");
            Number numInfo = (Number) parseDateArgs.get("numberDif");
            if (numInfo != null) {
                weekCal = GeneralUtil.addDays(calendarInstance, (int) (numInfo.doubleValue() * 7.0d));
            } else {
                weekCal = calendarInstance;
            }
            weekDayInt = GeneralUtil.isoDayOfWeek(weekCal);
        }
        return (byte) weekDayInt;
    }

    public static boolean isLongCharType(String keyword) {
        return (keyword != null && keyword.equals("LONGCHAR"));
    }

    public static boolean isInStrFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("InStr"));
    }

    /**
     * Year([Date][, DifYear]): without arguments it returns the current year boxed as a Short.
     * With arguments it returns an int: the calendar year plus the offset's intValue. A year of
     * 2020 with offset 3 gives 2023, and an offset of 2.9 truncates to 2, giving 2022.
     */
    public static Object evaluateYear(String fnName, Object[] functionParams, short functionParamsSize) throws Exception {
        if (functionParamsSize <= 0) {
            return (short) GeneralUtil.currentYearInt();
        }
        HashMap parseDateArgs = ExpressionEvaluator.parseDateArgs(fnName, functionParams);
        int yearInt = GeneralUtil.yearOf((Calendar) parseDateArgs.get("cal"));
        Number numInfo = (Number) parseDateArgs.get("numberDif");
        return numInfo != null ? yearInt + numInfo.intValue() : yearInt;
    }

    public static boolean isLongTextType(String keyword) {
        return (keyword != null && keyword.equals("LONGTEXT"));
    }

    public static boolean isInStrSetFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("InStrSet"));
    }

    public static boolean isSmallIntType(String keyword) {
        return (keyword != null && keyword.equals("SMALLINT"));
    }

    public static boolean isIntegerName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("INTEGER"));
    }

    public static boolean isTextType(String keyword) {
        return (keyword != null && keyword.equals("TEXT"));
    }

    /**
     * Is is listed by isComparisonOperator, but evaluateCondition has no branch for it.
     */
    public static boolean isIsOperator(String op) {
        return (op != null && op.equalsIgnoreCase("Is"));
    }

    public static boolean isTimestampType(String keyword) {
        return (keyword != null && keyword.equals("TIMESTAMP"));
    }

    public static boolean isIsNullFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("IsNull"));
    }

    public static boolean isVarcharType(String keyword) {
        return (keyword != null && keyword.equals("VARCHAR"));
    }

    public static boolean isLessThanOperator(String op) {
        return (op != null && op.equals("<"));
    }

    public static boolean isAdditiveOperator(String token) {
        return isPlusOperator(token) || isMinusOperator(token);
    }

    /**
     * Accepts both orders of the symbols, so "=<" behaves like "<=". isGreaterOrEqualOperator
     * mirrors this with ">=" and "=>".
     */
    public static boolean isLessOrEqualOperator(String op) {
        if (op == null) {
            return false;
        }
        if (op.equals("<=") || op.equals("=<")) {
            return true;
        }
        return false;
    }

    public static boolean isPlusOperator(String token) {
        return (token != null && token.equals("+"));
    }

    /**
     * Matched case-insensitively against the whole string, so the comparator must arrive as a
     * single token.
     */
    public static boolean isLikeOperator(String op) {
        return (op != null && op.equalsIgnoreCase("Like"));
    }

    public static boolean isAndOperator(String token) {
        return (token != null && token.equalsIgnoreCase("And"));
    }

    public static boolean isLowerFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Lower"));
    }

    public static boolean isAsKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("As"));
    }

    public static boolean isMaxFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Max"));
    }

    public static boolean isAscKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("Asc"));
    }

    public static boolean isMinFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Min"));
    }

    /**
     * True for Asc or Desc in any case.
     */
    public static boolean isOrderDirection(String token) {
        return (isAscKeyword(token) || isDescKeyword(token));
    }

    public static boolean isMinuteFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Minute"));
    }

    public static boolean isBigDecimalName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("BIGDECIMAL"));
    }

    public static boolean isModFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Mod"));
    }

    public static boolean isBigIntName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("BIGINT"));
    }

    public static boolean isMoneyType(String keyword) {
        return (keyword != null && keyword.equalsIgnoreCase("MONEY"));
    }

    public static boolean isByKeyword(String word) {
        return (word != null && word.equalsIgnoreCase("By"));
    }

    public static boolean isMonthFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Month"));
    }

    public static boolean isByteName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("BYTE"));
    }

    /**
     * Only * and /, and only while no + or - has split the expression, cause parseExpression to
     * split into factors.
     */
    public static boolean isMultiplicativeOperator(String token) {
        return isStarOperator(token) || isDivideOperator(token);
    }

    public static boolean isCaseValueFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CaseValue"));
    }

    public static boolean isStarOperator(String token) {
        return (token != null && token.equals("*"));
    }

    public static boolean isCharName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CHAR"));
    }

    public static boolean isNotOperator(String token) {
        return (token != null && token.equalsIgnoreCase("Not"));
    }

    public static boolean isCodeFromStrFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CodeFromStr"));
    }

    /**
     * Both "<>" and "!=" mean not-equal. evaluateCondition maps either of them to isNotEqualBit.
     */
    public static boolean isNotEqualOperator(String op) {
        if (op == null) {
            return false;
        }
        if (op.equals("<>") || op.equals("!=")) {
            return true;
        }
        return false;
    }

    public static boolean isCountFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Count"));
    }

    /**
     * Needs exactly one space between the words, because the whole comparator string is compared,
     * not the separate tokens.
     */
    public static boolean isNotLikeOperator(String op) {
        return (op != null && op.equalsIgnoreCase("Not Like"));
    }

    public static boolean isCurDateFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDate"));
    }

    public static boolean isNowFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Now"));
    }

    public static boolean isCurDateNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDateNumber"));
    }

    /**
     * parseLiteral and formatLiteral use the keyword Null, in any case, to stand for an absent
     * value.
     */
    public static boolean isNullKeyword(String keyword) {
        return (keyword != null && keyword.equalsIgnoreCase("Null"));
    }

    public static boolean isCurDateTimeFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDateTime"));
    }

    public static boolean isNumberType(String keyword) {
        return (keyword != null && keyword.equalsIgnoreCase("NUMBER"));
    }

    public static boolean isCurDateTimeNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDateTimeNumber"));
    }

    public static boolean isOnKeyword(String word) {
        return (word != null && word.equalsIgnoreCase("On"));
    }

    /**
     * Returns null for blank text or text with no tokens. The depth argument grows by one only for
     * sub-terms and sub-factors; function arguments are parsed at the same depth.
     */
    public static ExpressionNode parseExpression(String expression, int depth) throws Exception {
        // Every layer of enclosing parentheses is removed first, so "((a+b))" is parsed as "a+b"
        // and the node's text has no wrapping parentheses.
        String expression2 = stripOuterParens(expression);
        String fnName = null;
        if (GeneralUtil.isBlank(expression2)) {
            return null;
        }
        // The node starts with the stripped text. Later it either receives the split children or
        // is overwritten from the single collected term through copyFrom.
        ExpressionNode expressionNode = new ExpressionNode(expression2);
        // The tokenizer splits at whitespace and at + - * /. The loop below expects those
        // delimiters to come back as tokens of their own, since it tests tokens against the
        // operators and the whitespace set.
        Tokenizer expressionTokenizer = ExpressionEvaluator.tokenizeExpression(expression2);
        int tokenCount = expressionTokenizer.size();
        if (tokenCount <= 0) {
            return null;
        }
        // addNodes gathers the additive terms and multiplyNodes gathers the factors.
        // currentAddNode and currentMultiplyNode hold the term and the factor still being built.
        ArrayList addNodes = null;
        ExpressionNode currentAddNode = null;
        ArrayList multiplyNodes = null;
        ExpressionNode currentMultiplyNode = null;
        // Splits the expression into additive terms and, while no additive operator was met, into multiplicative factors
        for (int i = 0; tokenCount >= 2 && i <= tokenCount; i++) {
            String token;
            if (i < tokenCount) {
                token = expressionTokenizer.getToken(i);
                // Whitespace tokens are skipped. An empty token also gives indexOf 0 here and is
                // skipped too.
                if (" \t\n\r\f".indexOf(token) >= 0) {
                    continue;
                }
                // The first real token opens the first term and factor. A leading minus sets their
                // sign and is used up, so "-a*b" starts a term with sign minus and content "a*b".
                if (currentAddNode == null) {
                    // 43 and 45 are the character codes of '+' and '-'. They are the same bytes
                    // that operator tokens give through charAt(0), and the same values that
                    // applyArithmetic tests.
                    byte sign = 43;
                    boolean isMinusSign = isMinusOperator(token);
                    if (isMinusSign) {
                        sign = 45;
                    }
                    currentAddNode = new ExpressionNode(sign);
                    currentMultiplyNode = new ExpressionNode(sign);
                    if (isMinusSign) {
                        continue;
                    }
                }
            } else if (addNodes != null) {
                token = "+";
            } else {
                token = "*";
            }
            // On + or -, the finished term is kept only if its text is not blank, and a new term
            // starts that carries the operator byte as its sign. On the synthetic step no new term
            // is opened.
            if (isAdditiveOperator(token)) {
                if (GeneralUtil.isNotBlank(currentAddNode.getContent())) {
                    if (addNodes == null) {
                        addNodes = new ArrayList();
                    }
                    addNodes.add(currentAddNode);
                }
                if (i < tokenCount) {
                    currentAddNode = new ExpressionNode((byte) token.charAt(0));
                }
            } else if (addNodes == null && isMultiplicativeOperator(token)) {
                if (GeneralUtil.isNotBlank(currentMultiplyNode.getContent())) {
                    if (multiplyNodes == null) {
                        multiplyNodes = new ArrayList();
                    }
                    multiplyNodes.add(currentMultiplyNode);
                }
                if (i < tokenCount) {
                    // The * or / is also appended to the term, so the term text stays whole in
                    // case a later + turns this into a sum.
                    currentAddNode.appendContent(token);
                    currentMultiplyNode = new ExpressionNode((byte) token.charAt(0));
                }
            } else {
                // Operand tokens always extend the term. They extend the factor only while the
                // expression is still a pure product.
                currentAddNode.appendContent(token);
                if (addNodes == null) {
                    currentMultiplyNode.appendContent(token);
                }
            }
        }
        // A single term is not a sum, so the term list is dropped and the factor list or the
        // single term decides the result.
        if ((addNodes == null ? 0 : addNodes.size()) < 2) {
            addNodes = null;
        }
        // Chooses the child list. A pure product with at least two factors keeps its factors; in
        // every other case multiplyNodes takes addNodes, which may be null. "a+b" gives two terms,
        // "a*b" gives two factors and "a" gives no children.
        if ((addNodes == null && multiplyNodes != null ? multiplyNodes.size() : 0) < 2) {
            multiplyNodes = addNodes;
        }
        // Each child's own text is parsed again one level deeper and merged into the child through
        // copyFrom with false. The child was built above with its operator byte.
        if (multiplyNodes != null) {
            expressionNode.setSubColumns(multiplyNodes);
            for (int j = 0; j < multiplyNodes.size(); j++) {
                ExpressionNode expressionNode2 = (ExpressionNode) multiplyNodes.get(j);
                expressionNode2.copyFrom(ExpressionEvaluator.parseExpression(expressionNode2.getContent(), depth + 1), false);
            }
            return expressionNode;
        }
        expressionNode.copyFrom(currentAddNode);
        // A term made of several tokens is split again at whitespace only. This lets "Upper (x)"
        // come back as a name token and a parenthesised group.
        if (tokenCount != 1) {
            expressionTokenizer = ExpressionEvaluator.tokenizeSpaces(expressionNode.getContent());
            tokenCount = expressionTokenizer.size();
        }
        String token = expressionTokenizer.first();
        String functionArgsTokens;
        // Two tokens form a call when the first is a known function name and the second is one
        // parenthesised group, as in "Round (x, 2)". Otherwise fnName stays null and the node
        // stays a plain expression.
        if (tokenCount == 2) {
            if (ExpressionEvaluator.isFunctionOrAggregate(token)) {
                functionArgsTokens = expressionTokenizer.last();
                if (isParenWrapped(functionArgsTokens)) {
                    fnName = token;
                }
            } else {
                functionArgsTokens = null;
            }
        } else if (tokenCount == 1) {
            int positionOfCustomFn = token.indexOf("(");
            String functionName;
            if (positionOfCustomFn <= 0) {
                functionName = token;
            } else {
                functionName = token.substring(0, positionOfCustomFn);
            }
            if (ExpressionEvaluator.isFunctionOrAggregate(functionName)) {
                if (positionOfCustomFn >= 0) {
                    // fnName briefly holds the argument text here. It is moved into
                    // functionArgsTokens and then replaced by the function name, so a bare name
                    // such as "Now" ends with fnName "Now" and no argument text.
                    fnName = token.substring(positionOfCustomFn);
                }
                functionArgsTokens = fnName;
                fnName = functionName;
            } else {
                functionArgsTokens = null;
            }
        } else {
            functionArgsTokens = null;
        }
        // A call node gets its name, and its children come from the argument text with one layer
        // of parentheses removed, split at commas by parseArgumentList.
        if (GeneralUtil.isNotBlank(fnName)) {
            expressionNode.setFuncName(fnName);
            ArrayList functionNodes = ExpressionEvaluator.parseArgumentList(ExpressionEvaluator.stripOuterParens(functionArgsTokens), depth);
            expressionNode.setSubColumns(functionNodes);
        }
        return expressionNode;
    }

    /**
     * Each tokenizeXxx helper delegates here with its own delimiter set and flag.
     */
    public static Tokenizer tokenize(String text, String delim, boolean delimited) {
        return new Tokenizer(text, delim, delimited);
    }

    /**
     * Splits at whitespace, arithmetic operators and the comparison characters = < > !.
     */
    public static Tokenizer tokenizeOperators(String text, boolean delimited) {
        return tokenize(text, " \t\n\r\f+-*/=<>!", delimited);
    }

    /**
     * Builds a placeholder value from a one-byte type code. Two codes give a blank string of
     * lengthHint spaces, using 20 when the hint is zero or negative. Other codes give a zero
     * decimal, a zero double, the current timestamp, the start of today or an empty byte array.
     * Any code not listed falls back to a zero long.
     */
    private static Object defaultForTypeCode(byte charCode, short lengthHint) {
        if (charCode == 99 || charCode == 67) {
            if (lengthHint <= 0) {
                lengthHint = 20;
            }
            return GeneralUtil.repeatSpaces(lengthHint);
        }
        if (charCode == 101) {
            return GeneralUtil.ZERO_DECIMAL;
        }
        if (charCode == 110) {
            return GeneralUtil.ZERO_DOUBLE;
        }
        if (charCode == 116) {
            return ExpressionEvaluator.currentTimestamp();
        }
        if (charCode == 100) {
            return ExpressionEvaluator.currentDayStart();
        }
        if (charCode == 66) {
            return new byte[0];
        }
        return GeneralUtil.ZERO_LONG;
    }

    /**
     * Combines two operands with an operator byte holding the character code of + - * or /. Null
     * operands are handled first. Two numbers then go through a promotion ladder: BigDecimal, then
     * double, then long, then the narrower integral types. Anything else goes through the date and
     * text rules at the end.
     */
    public static Object applyArithmetic(Object a, Object b, byte operator) throws Exception {
        Object left;
        // For addition a null side yields the other operand unchanged, so null + 5 returns 5 and 5
        // + null returns 5.
        boolean isAdd = operator == 43;
        if (isAdd) {
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
        }
        // For subtraction a null right side yields the left unchanged. A null left side is
        // replaced by a zero byte, so null - 5 runs as 0 - 5 and gives -5.
        boolean isSubtract = operator == 45;
        if (isSubtract) {
            if (b == null) {
                return a;
            }
            if (a == null) {
                left = GeneralUtil.ZERO_BYTE;
            } else {
                left = a;
            }
        } else {
            left = a;
        }
        boolean isMultiply = operator == 42;
        boolean isDivide = operator == 47;
        // Multiplication or division with a null operand gives null rather than an error.
        if ((isMultiply || isDivide) && (left == null || b == null)) {
            return null;
        }
        // The right side is converted only when the left side is numeric. If the left side is not
        // numeric, both stay null and the code moves on to the date and text handling.
        Number leftNumber = GeneralUtil.toNumberOrNull(left);
        Number rightNumber;
        if (leftNumber == null) {
            rightNumber = null;
        } else {
            rightNumber = GeneralUtil.toNumberOrNull(b);
        }
        if (leftNumber != null && rightNumber != null) {
            // A BigDecimal on either side makes the operation exact. Division keeps the larger of
            // the two scales, never fewer than 10 digits, with rounding mode 4 (ROUND_HALF_UP), so
            // 1 / 3 gives 0.3333333333.
            if (GeneralUtil.isBigDecimal(leftNumber) || GeneralUtil.isBigDecimal(rightNumber)) {
                BigDecimal val1 = GeneralUtil.toDecimal(leftNumber);
                BigDecimal val2 = GeneralUtil.toDecimal(rightNumber);
                if (isAdd) {
                    return val1.add(val2);
                }
                if (isSubtract) {
                    return val1.subtract(val2);
                }
                if (isMultiply) {
                    return val1.multiply(val2);
                }
                if (isDivide) {
                    return val1.divide(val2, Math.max(Math.max(val1.scale(), val2.scale()), 10), 4);
                }
            }
            // Floating-point operands are combined as doubles. A result outside the int range is
            // worked out again with the left side as a BigDecimal, which takes the exact branch
            // above. Example: 3.0E9 + 1.0 is beyond the int range and is recomputed as a
            // BigDecimal.
            if (GeneralUtil.isDecimalNumber(leftNumber) || GeneralUtil.isDecimalNumber(rightNumber)) {
                double val12 = GeneralUtil.toDoubleOrZero(leftNumber);
                double val22 = GeneralUtil.toDoubleOrZero(rightNumber);
                Double result;
                if (isAdd) {
                    result = val12 + val22;
                } else if (isSubtract) {
                    result = val12 - val22;
                } else if (isMultiply) {
                    result = val12 * val22;
                } else if (isDivide) {
                    result = val12 / val22;
                } else {
                    result = null;
                }
                if (result != null && !GeneralUtil.fitsInt(result.doubleValue())) {
                    return applyArithmetic(GeneralUtil.toDecimal(leftNumber), rightNumber, operator);
                }
                return result;
            }
            // A long operand is accepted only when both values fit in the int range; otherwise the
            // operation is redone in BigDecimal. The sum, difference and product of int-range
            // values fit in a long. Division returns a double quotient, so 7L / 2L gives 3.5.
            if (GeneralUtil.isLong(leftNumber) || GeneralUtil.isLong(rightNumber)) {
                long val13 = GeneralUtil.toLongOrZero(leftNumber);
                long val23 = GeneralUtil.toLongOrZero(rightNumber);
                double dVal1 = (double) val13;
                if (!GeneralUtil.fitsInt(dVal1)) {
                    return applyArithmetic(GeneralUtil.toDecimal(leftNumber), rightNumber, operator);
                }
                double dVal2 = (double) val23;
                if (!GeneralUtil.fitsInt(dVal2)) {
                    return applyArithmetic(GeneralUtil.toDecimal(leftNumber), rightNumber, operator);
                }
                if (isAdd) {
                    return val13 + val23;
                }
                if (isSubtract) {
                    return val13 - val23;
                }
                if (isMultiply) {
                    return val13 * val23;
                }
                if (isDivide) {
                    return dVal1 / dVal2;
                }
            }
            // Integral operands are read as ints, and either value outside the short range sends
            // the operation to the long branch. Within the short range even 32767 * 32767 =
            // 1073676289 fits in an int. Division again returns a double, so 7 / 2 gives 3.5.
            if (GeneralUtil.isIntegral(leftNumber) || GeneralUtil.isIntegral(rightNumber)) {
                int val14 = GeneralUtil.toIntOrZero(leftNumber);
                int val24 = GeneralUtil.toIntOrZero(rightNumber);
                double dVal12 = (double) val14;
                if (!GeneralUtil.fitsShort(dVal12)) {
                    return applyArithmetic(GeneralUtil.toLongObject(leftNumber), rightNumber, operator);
                }
                double dVal22 = (double) val24;
                if (!GeneralUtil.fitsShort(dVal22)) {
                    return applyArithmetic(GeneralUtil.toLongObject(leftNumber), rightNumber, operator);
                }
                if (isAdd) {
                    return val14 + val24;
                }
                if (isSubtract) {
                    return val14 - val24;
                }
                if (isMultiply) {
                    return val14 * val24;
                }
                if (isDivide) {
                    return dVal12 / dVal22;
                }
            }
        }
        // This point is reached when the left side is not numeric or the right side could not be
        // converted. When neither operand is a date, only addition is allowed, and it concatenates
        // the two texts, so "ab" + 1 gives "ab1".
        boolean leftIsDate = left instanceof Date;
        boolean rightIsDate = b instanceof Date;
        if (!leftIsDate && !rightIsDate) {
            String strA = GeneralUtil.asText(left);
            String strB = GeneralUtil.asText(b);
            if (!isAdd) {
                throw new SQLException(GeneralUtil.quoteSingle(strA) + " and/or " + GeneralUtil.quoteSingle(strB) + " datas only supported for addition!");
            }
            return strA + strB;
        }
        // Multiplication and division of dates are refused with SQLException.
        if (isMultiply) {
            throw new SQLException(GeneralUtil.quoteSingle(GeneralUtil.asText(left)) + " and/or " + GeneralUtil.quoteSingle(GeneralUtil.asText(b)) + " data, not supported for date multiply!");
        }
        if (isDivide) {
            throw new SQLException(GeneralUtil.quoteSingle(GeneralUtil.asText(left)) + " and/or " + GeneralUtil.quoteSingle(GeneralUtil.asText(b)) + " data, not supported for date divide!");
        }
        if (isAdd && left instanceof String || b instanceof String) {
            return GeneralUtil.valueText(left) + GeneralUtil.valueText(b);
        }
        Date date;
        long j;
        // A date operand gives its epoch milliseconds. A number counts as days, so 1.5 becomes
        // 129600000 ms.
        if (leftIsDate) {
            date = (Date) left;
            j = date.getTime();
        } else {
            if (!(left instanceof Number)) {
                throw new SQLException(GeneralUtil.quoteSingle(left.toString()) + " data, not supported for date operation!");
            }
            // numbers count as days
            j = (long) (((Number) left).doubleValue() * 86400000.0d);
            date = null;
        }
        Date date2;
        long millis;
        if (rightIsDate) {
            date2 = (Date) b;
            millis = date2.getTime();
        } else if (b instanceof Number) {
            millis = (long) (((Number) b).doubleValue() * 86400000.0d);
            date2 = null;
        } else {
            throw new SQLException(GeneralUtil.quoteSingle(GeneralUtil.asText(b)) + " data, not supported for date operation!");
        }
        // The result follows the type of the date operand. With two dates, a Timestamp on the left
        // keeps the left date; otherwise the right date decides. Timestamp - Date yields a
        // Timestamp, and Date + Timestamp yields a Timestamp taken from the right side.
        Date date3;
        if (date == null) {
            date3 = date2;
        } else if (date2 == null || (date instanceof Timestamp)) {
            date3 = date;
        } else {
            date3 = date2;
        }
        if (isAdd) {
            j += millis;
        } else if (isSubtract) {
            j -= millis;
        } else {
            throw new SQLException(GeneralUtil.quoteSingle(GeneralUtil.asText(left)) + " and/or " + GeneralUtil.quoteSingle(GeneralUtil.asText(b)) + " data, not supported for date operation!");
        }
        // A Timestamp result stays a Timestamp, and every other result becomes a java.sql.Date
        // built from the summed or subtracted milliseconds.
        if (date3 instanceof Timestamp) {
            return new Timestamp(j);
        }
        return new java.sql.Date(j);
    }

    /**
     * Turns a stored string into the Java type that fieldType names. The type keywords are
     * compared case-sensitively, and character types are tested first. Values that are not strings
     * come back unchanged, and values empty by GeneralUtil.isEmptyValue become null. Bad numeric
     * text makes the valueOf call or the BigDecimal constructor throw NumberFormatException.
     */
    public static Object convertToType(Object value, String fieldType) throws Exception {
        if (GeneralUtil.isEmptyValue(value)) {
            return null;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String valueStr = (String) value;
        if (ExpressionEvaluator.isCharacterType(fieldType)) {
            return valueStr;
        }
        if (ExpressionEvaluator.isIntegerType(fieldType)) {
            return Integer.valueOf(valueStr);
        }
        if (ExpressionEvaluator.isSmallIntType(fieldType)) {
            return Short.valueOf(valueStr);
        }
        if (ExpressionEvaluator.isBigIntLiteral(fieldType)) {
            return Long.valueOf(valueStr);
        }
        if (ExpressionEvaluator.isByteLiteral(fieldType)) {
            return Byte.valueOf(valueStr);
        }
        if (ExpressionEvaluator.isNumericType(fieldType)) {
            // Decimal text may use a comma, so "12,5" is read as 12.5.
            String decimalStr = GeneralUtil.replaceAll(valueStr, ",", ".");
            return new BigDecimal(decimalStr);
        }
        if (ExpressionEvaluator.isDateLiteral(fieldType)) {
            return GeneralUtil.parseFlexibleDate(valueStr);
        }
        if (ExpressionEvaluator.isTimestampType(fieldType)) {
            return GeneralUtil.toTimestamp(valueStr);
        }
        // For BLOB and LONGBINARY the string is passed to FileUtil.openStream2. Any type keyword
        // not matched above returns the string itself.
        return ExpressionEvaluator.isBinaryType(fieldType) ? FileUtil.openStream2(valueStr) : valueStr;
    }

    /**
     * Reads a literal token. The Null keyword comes back as the token text itself, so a null
     * result means only that the token is not a literal. Quotes are removed without any
     * unescaping. Numbers parsed as Double become BigDecimal through BigDecimal.valueOf, which
     * works from Double.toString, so 0.1 stays exactly 0.1; other Number types are kept as they
     * are.
     */
    public static Object parseLiteral(String token) {
        Object typedValue;
        if (ExpressionEvaluator.isNullKeyword(token)) {
            return token;
        }
        if (ExpressionEvaluator.isTrueKeyword(token)) {
            return Boolean.TRUE;
        }
        if (ExpressionEvaluator.isFalseKeyword(token)) {
            return Boolean.FALSE;
        }
        if (ExpressionEvaluator.isSingleQuoted(token) || ExpressionEvaluator.isDoubleQuoted(token)) {
            return token.substring(1, token.length() - 1);
        }
        Number numberOrNull = GeneralUtil.toNumberOrNull((Object) token);
        if (numberOrNull != null) {
            if (numberOrNull instanceof Double) {
                typedValue = BigDecimal.valueOf(numberOrNull.doubleValue());
            } else {
                typedValue = numberOrNull;
            }
            return typedValue;
        }
        return null;
    }

    /**
     * Returns a fixed value whose type matches the result of function typeName without evaluating
     * it. The value is chosen from the function name, the type code charCode, and the
     * per-parameter type codes in params. Functions whose result type depends on an argument read
     * that argument's code: IfValue uses the fourth code, IsNull the second and CaseValue the
     * third. Any unknown name throws.
     */
    public static Object resolveTypedValue(String typeName, byte charCode, short lengthHint, byte[] params) throws Exception {
        int paramCount = 0;
        if (params != null) {
            paramCount = params.length;
        }
        if (ExpressionEvaluator.isIfValueFunction(typeName)) {
            // IfValue without a ThenValue yields a Boolean, which matches evaluateIfValue
            // returning TRUE or FALSE when fewer than four arguments are given.
            if (paramCount <= 3) {
                return Boolean.TRUE;
            }
            return ExpressionEvaluator.defaultForTypeCode(params[3], lengthHint);
        }
        if (ExpressionEvaluator.isTodayFunction(typeName) || ExpressionEvaluator.isCurDateFunction(typeName)) {
            return ExpressionEvaluator.currentDayStart();
        }
        if (ExpressionEvaluator.isCurDateTimeFunction(typeName)) {
            return ExpressionEvaluator.currentDate();
        }
        if (ExpressionEvaluator.isNowFunction(typeName) || ExpressionEvaluator.isCurDateTimeStampFunction(typeName)) {
            return ExpressionEvaluator.currentTimestamp();
        }
        if (ExpressionEvaluator.isCountFunction(typeName)) {
            return GeneralUtil.ZERO_INTEGER;
        }
        if (ExpressionEvaluator.isSumFunction(typeName) || ExpressionEvaluator.isModFunction(typeName) || ExpressionEvaluator.isRoundFunction(typeName) || ExpressionEvaluator.isFloorFunction(typeName)) {
            return ExpressionEvaluator.defaultForTypeCode(charCode, lengthHint);
        }
        if (ExpressionEvaluator.isMinFunction(typeName) || ExpressionEvaluator.isMaxFunction(typeName)) {
            return ExpressionEvaluator.defaultForTypeCode(charCode, lengthHint);
        }
        if (ExpressionEvaluator.isStrLenFunction(typeName) || ExpressionEvaluator.isInStrFunction(typeName) || ExpressionEvaluator.isInStrSetFunction(typeName) || ExpressionEvaluator.isCurDateNumberFunction(typeName) || ExpressionEvaluator.isCurTimeNumberFunction(typeName)) {
            return GeneralUtil.ZERO_INTEGER;
        }
        if (ExpressionEvaluator.isCurDateTimeNumberFunction(typeName) || ExpressionEvaluator.isCurDateTimeStampNumberFunction(typeName)) {
            return GeneralUtil.ZERO_LONG;
        }
        if (ExpressionEvaluator.isYearFunction(typeName)) {
            return GeneralUtil.ZERO_SHORT;
        }
        if (ExpressionEvaluator.isMonthFunction(typeName) || ExpressionEvaluator.isDayFunction(typeName) || ExpressionEvaluator.isWeekDayFunction(typeName) || ExpressionEvaluator.isHourFunction(typeName) || ExpressionEvaluator.isMinuteFunction(typeName) || ExpressionEvaluator.isSecondFunction(typeName)) {
            return GeneralUtil.ZERO_BYTE;
        }
        if (ExpressionEvaluator.isDateDifMonthFunction(typeName)) {
            return ExpressionEvaluator.currentTimestamp();
        }
        if (ExpressionEvaluator.isIsNullFunction(typeName)) {
            byte defaultTypeChar = charCode;
            if (paramCount >= 2) {
                defaultTypeChar = params[1];
            }
            return ExpressionEvaluator.defaultForTypeCode(defaultTypeChar, lengthHint);
        }
        if (ExpressionEvaluator.isCaseValueFunction(typeName)) {
            byte defaultTypeChar2 = charCode;
            if (paramCount >= 3) {
                defaultTypeChar2 = params[2];
            }
            return ExpressionEvaluator.defaultForTypeCode(defaultTypeChar2, lengthHint);
        }
        // From here on, the string and date-parsing results need a length, and 20 is used when
        // none was given.
        if (lengthHint <= 0) {
            lengthHint = 20;
        }
        if (ExpressionEvaluator.isDateFromStrFunction(typeName)) {
            // The threshold of 11 matches evaluateDateFromStr: a short format gives a date and a
            // longer one gives a timestamp.
            if (lengthHint <= 11) {
                return ExpressionEvaluator.currentDayStart();
            }
            return ExpressionEvaluator.currentTimestamp();
        }
        if (ExpressionEvaluator.isStrFromDateFunction(typeName) || ExpressionEvaluator.isStrFromNumberFunction(typeName) || ExpressionEvaluator.isSubStrFunction(typeName) || ExpressionEvaluator.isUpperFunction(typeName) || ExpressionEvaluator.isLowerFunction(typeName) || ExpressionEvaluator.isTrimFunction(typeName) || ExpressionEvaluator.isCodeFromStrFunction(typeName)) {
            return GeneralUtil.repeatSpaces(lengthHint);
        }
        throw new SQLException(GeneralUtil.quoteSingle(typeName) + " unsupported!");
    }

    /**
     * Dispatches by case-insensitive name. argc is the length of args, or zero for null, and each
     * evaluator checks argc before reading args. A name that matches no branch raises
     * SQLException.
     */
    public static Object evaluateFunction(String fnName, Object[] args) throws Exception {
        short argc = (short) (args == null ? 0 : args.length);
        if (isValueFromLocaleFunction(fnName)) {
            return evaluateValueFromLocale(fnName, args, argc);
        }
        if (isIfValueFunction(fnName)) {
            return evaluateIfValue(fnName, args, argc);
        }
        if (isTodayFunction(fnName) || isCurDateFunction(fnName)) {
            return evaluateCurDateOffset(fnName, args, argc);
        }
        if (isNowFunction(fnName) || isCurDateTimeStampFunction(fnName)) {
            return evaluateTimestampOffset(fnName, args, argc);
        }
        if (isCurDateTimeFunction(fnName)) {
            return evaluateCurTimeOffset(fnName, args, argc);
        }
        if (isCountFunction(fnName)) {
            return evaluateCount(fnName, args, argc);
        }
        if (isSumFunction(fnName)) {
            return evaluateSum(fnName, args, argc);
        }
        if (isMinFunction(fnName) || isMaxFunction(fnName)) {
            return evaluateMinMax(fnName, args, argc);
        }
        if (isDateFromStrFunction(fnName)) {
            return evaluateDateFromStr(fnName, args, argc);
        }
        if (isStrFromDateFunction(fnName)) {
            return evaluateStrFromDate(fnName, args, argc);
        }
        if (isStrFromNumberFunction(fnName)) {
            return evaluateNumberFormat(fnName, args, argc);
        }
        if (isCodeFromStrFunction(fnName)) {
            return evaluateCodeFromStr(fnName, args, argc);
        }
        if (isIsNullFunction(fnName)) {
            return evaluateCoalesce(fnName, args, argc);
        }
        if (isCaseValueFunction(fnName)) {
            return evaluateCaseValue(fnName, args, argc);
        }
        if (isYearFunction(fnName)) {
            return evaluateYear(fnName, args, argc);
        }
        if (isMonthFunction(fnName)) {
            return evaluateMonth(fnName, args, argc);
        }
        if (isDateDifMonthFunction(fnName)) {
            return evaluateDateDifMonth(fnName, args, argc);
        }
        if (isDayFunction(fnName)) {
            return evaluateDay(fnName, args, argc);
        }
        if (isWeekDayFunction(fnName)) {
            return evaluateWeekDay(fnName, args, argc);
        }
        if (isHourFunction(fnName)) {
            return evaluateHour(fnName, args, argc);
        }
        if (isMinuteFunction(fnName)) {
            return evaluateMinute(fnName, args, argc);
        }
        if (isSecondFunction(fnName)) {
            return evaluateSecond(fnName, args, argc);
        }
        if (isSubStrFunction(fnName)) {
            return evaluateSubStr(fnName, args, argc);
        }
        if (isUpperFunction(fnName)) {
            return evaluateUpper(fnName, args, argc);
        }
        if (isLowerFunction(fnName)) {
            return evaluateLower(fnName, args, argc);
        }
        if (isTrimFunction(fnName)) {
            return evaluateTrim(fnName, args, argc);
        }
        if (isStrLenFunction(fnName)) {
            return evaluateStrLen(fnName, args, argc);
        }
        if (isInStrFunction(fnName)) {
            return evaluateInStr(fnName, args, argc);
        }
        if (isInStrSetFunction(fnName)) {
            return evaluateInStrSet(fnName, args, argc);
        }
        if (isModFunction(fnName)) {
            return evaluateMod(fnName, args, argc);
        }
        boolean isRound = isRoundFunction(fnName);
        if (isRound || isFloorFunction(fnName)) {
            return evaluateRound(fnName, args, argc, isRound);
        }
        // The Number variants format the offset date or time and parse the digits. A time of
        // 09:05:07 formats as "090507" and becomes Integer 90507, so leading zeros are lost.
        if (isCurDateNumberFunction(fnName)) {
            return Integer.valueOf(GeneralUtil.formatDate(evaluateCurDateOffset(fnName, args, argc), GeneralUtil.ISO_DATE_FORMAT));
        }
        // The date pattern followed by HHmmss can exceed the int range, so a Long is used. The SSS
        // variants also add milliseconds.
        if (isCurDateTimeNumberFunction(fnName)) {
            return Long.valueOf(GeneralUtil.formatDate(evaluateCurTimeOffset(fnName, args, argc), GeneralUtil.ISO_DATE_FORMAT + "HHmmss"));
        }
        if (isCurTimeNumberFunction(fnName)) {
            return Integer.valueOf(GeneralUtil.formatDate(evaluateCurTimeOffset(fnName, args, argc), "HHmmss"));
        }
        if (isCurDateTimeStampNumberFunction(fnName)) {
            return Long.valueOf(GeneralUtil.formatDate(evaluateTimestampOffset(fnName, args, argc), GeneralUtil.ISO_DATE_FORMAT + "HHmmssSSS"));
        }
        if (!isCurTimeStampNumberFunction(fnName)) {
            throw new SQLException("Function:" + GeneralUtil.quoteSingle(fnName) + " invalid!");
        }
        return Long.valueOf(GeneralUtil.formatDate(evaluateTimestampOffset(fnName, args, argc), "HHmmssSSS"));
    }

    /**
     * CaseValue(Value, Eq1, Then1[, Eq2, Then2..], Other) takes an even count from 4 to 100. With
     * 6 arguments there are 6 / 2 - 1 = 2 pairs: args[1] and args[3] are tested, and args[2] or
     * args[4] is returned. When nothing matches, args[5] is returned.
     */
    private static Object evaluateCaseValue(String fnName, Object[] args, short argc) throws Exception {
        if (argc < 4 || argc > 100 || argc % 2 == 1) {
            throw new SQLException(fnName + "(Value, EqualValue1, ThenValue1[, EqualValue2, ThenValue2, EqualValue3, ThenValue3,..], OtherValue) usage is valid!");
        }
        Object valueObj = args[0];
        int pairCount = argc / 2 - 1;
        for (int i2 = 0; i2 < pairCount; i2++) {
            // Each test uses evaluateCondition with "=", so compareValues decides equality,
            // including its numeric and date conversions.
            if (evaluateCondition(valueObj, args[(i2 * 2) + 1], "=")) {
                return args[(i2 + 1) * 2];
            }
        }
        return args[argc - 1];
    }

    /**
     * Renders a field value as literal text for an expression. Blank becomes Null, text is
     * quoted (in double quotes when it holds a single quote), numbers get '.' as the decimal
     * separator, and binary values become Null. Dates and timestamps become a DateFromStr call
     * with the detected format, so evaluateDateFromStr reads them back.
     */
    public static String formatLiteral(String value, String type) {
        // A blank value becomes the keyword Null, which parseLiteral returns as the Null token.
        if (GeneralUtil.isBlank(value)) {
            return "Null";
        }
        if (ExpressionEvaluator.isCharacterType(type)) {
            // The engine takes a literal's inner text as it stands, so text holding a single
            // quote goes into double quotes.
            return value.indexOf('\'') < 0 ? GeneralUtil.quoteSingle(value) : GeneralUtil.quoteDouble(value);
        }
        // Only the decimal separator is rewritten, so "3,14" becomes 3.14.
        if (ExpressionEvaluator.isNumericType(type)) {
            return GeneralUtil.replaceAll(value, ",", ".");
        }
        // DATE and TIMESTAMP take the same form. The format is detected from the text, and the
        // text is normalised to that format before both are quoted.
        if (ExpressionEvaluator.isDateLiteral(type)) {
            String valueTimeFormat = GeneralUtil.timeFormatFor(value);
            return "DateFromStr(" + GeneralUtil.quoteSingle(GeneralUtil.normalizeDateString(value, valueTimeFormat)) + "," + GeneralUtil.quoteSingle(valueTimeFormat) + ")";
        } else if (ExpressionEvaluator.isTimestampType(type)) {
            String timestampTimeFormat = GeneralUtil.timeFormatFor(value);
            return "DateFromStr(" + GeneralUtil.quoteSingle(GeneralUtil.normalizeDateString(value, timestampTimeFormat)) + "," + GeneralUtil.quoteSingle(timestampTimeFormat) + ")";
        } else if (ExpressionEvaluator.isBinaryType(type)) {
            // Binary values have no literal form and are written as Null. Types not matched above,
            // such as the integral ones, are returned as given.
            return "Null";
        } else {
            return value;
        }
    }

    /**
     * Round and Floor share this code; round chooses between them. Precision defaults to 2 and
     * must be from 0 to 10, and an unreadable precision becomes -1 and is rejected. Round uses
     * mode 4 (HALF_UP) and Floor uses mode 3 (FLOOR, toward negative infinity). Example: 2.345
     * rounds to 2.35 and floors to 2.34, while -2.341 floors to -2.35.
     */
    private static BigDecimal evaluateRound(String fnName, Object[] args, short a2size, boolean round) throws SQLException {
        if (a2size < 1 || a2size > 2) {
            throw new SQLException(fnName + "(Number[, Precision]) usage is valid!");
        }
        Object numberObj = args[0];
        if (GeneralUtil.isEmptyValue(numberObj)) {
            return null;
        }
        int precision = 2;
        if (a2size != 1) {
            precision = GeneralUtil.toIntOr(args[1], -1);
        }
        if (precision < 0 || precision > 10) {
            throw new SQLException(fnName + " function precision is invalid!");
        }
        BigDecimal decimalNumber = GeneralUtil.toDecimal(numberObj);
        if (decimalNumber == null) {
            throw new SQLException(fnName + " function first parameter invalid!");
        }
        return decimalNumber.setScale(precision, round ? 4 : 3);
    }

    /**
     * Current date and time as a java.sql.Date from GeneralUtil. CurDateTime and its Number
     * variants use it, while CurDate uses currentDayStart.
     */
    private static java.sql.Date currentDate() {
        return GeneralUtil.sqlDateNowNoMillis();
    }

    /**
     * The compareValues mask has 0x10 for equal. isLessBit, isGreaterBit and the or-equal helpers
     * test 0x01, 0x40, 0x11 and 0x50.
     */
    public static boolean isEqualBit(byte bits) {
        return (bits & 0x10) > 0;
    }

    /**
     * SQL-style LIKE where only '%' is a wildcard, and it may appear on either side. Two empty
     * texts match, and a single empty text never matches. Without any '%', the two texts must be
     * equal. When only the value side holds '%', the two sides swap roles.
     */
    public static boolean isLikeMatch(Object value, Object pattern) throws Exception {
        String source = GeneralUtil.asText(value);
        int sourceSize = GeneralUtil.lengthOf(source);
        String searchPattern = GeneralUtil.asText(pattern);
        int searchPatternSize = GeneralUtil.lengthOf(searchPattern);
        if (sourceSize == 0 && searchPatternSize == 0) {
            return true;
        }
        if (sourceSize != 0 && searchPatternSize != 0) {
            int sourceWildcardPos = source.indexOf("%");
            int patternWildcardPos = searchPattern.indexOf("%");
            if (sourceWildcardPos < 0 && patternWildcardPos < 0) {
                return source.equals(searchPattern);
            }
            // The side holding the wildcards is split into parts, the other side is searched
            String wildcardText;
            String plainText;
            int plainSize;
            if (patternWildcardPos < 0 && sourceWildcardPos >= 0) {
                wildcardText = source;
                plainText = searchPattern;
                plainSize = GeneralUtil.lengthOf(searchPattern);
            } else {
                wildcardText = searchPattern;
                plainText = source;
                plainSize = sourceSize;
            }
            // The wildcard side is split at '%'. The loop expects each '%' to come back as a
            // token, so isPercentWildcard can tell pieces from wildcards.
            Tokenizer tokenizer = tokenize(wildcardText, "%", true);
            int tokenSize = tokenizer.size();
            int searchStartPos = 0;
            for (int tokenPos = 0; tokenPos < tokenSize; tokenPos++) {
                String token = tokenizer.getToken(tokenPos);
                if (!isPercentWildcard(token)) {
                    // Each literal piece must occur at or after the end of the previous match,
                    // which keeps the pieces in order.
                    int searchPos = plainText.indexOf(token, searchStartPos);
                    if (searchPos < 0) {
                        return false;
                    }
                    // A piece with no '%' before it must sit exactly at the search start, which
                    // anchors the first piece at the beginning.
                    boolean wildcardBefore = tokenPos >= 1 && isPercentWildcard(tokenizer.getToken(tokenPos - 1));
                    if (!wildcardBefore && searchPos != searchStartPos) {
                        return false;
                    }
                    String tokenAfter = tokenizer.getToken(tokenPos + 1);
                    int tokenLength = GeneralUtil.lengthOf(token);
                    // A piece with no '%' after it must end at the end of the text; its last
                    // occurrence is used when a '%' precedes it. Example: "ab%yz" against "abcxyz"
                    // matches "ab" at 0 and "yz" at 4 = 6 - 2, so the result is true.
                    if (!isPercentWildcard(tokenAfter) && wildcardBefore) {
                        searchPos = plainText.lastIndexOf(token);
                    }
                    if (!isPercentWildcard(tokenAfter) && searchPos != plainSize - tokenLength) {
                        return false;
                    }
                    searchStartPos = searchPos + tokenLength;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Like and Not Like bypass compareValues and use isLikeMatch. Every other comparator reads the
     * compareValues mask, and an unknown comparator throws SQLException.
     */
    public static boolean evaluateCondition(Object left, Object right, String comparator) throws Exception {
        if (isLikeOperator(comparator)) {
            return ExpressionEvaluator.isLikeMatch(left, right);
        }
        if (isNotLikeOperator(comparator)) {
            return !ExpressionEvaluator.isLikeMatch(left, right);
        }
        byte compareBits = compareValues(left, right);
        if (isEqualOperator(comparator)) {
            return isEqualBit(compareBits);
        } else if (isNotEqualOperator(comparator)) {
            return isNotEqualBit(compareBits);
        } else if (isLessThanOperator(comparator)) {
            return isLessBit(compareBits);
        } else if (isLessOrEqualOperator(comparator)) {
            return isLessOrEqualBit(compareBits);
        } else if (isGreaterOperator(comparator)) {
            return isGreaterBit(compareBits);
        } else if (isGreaterOrEqualOperator(comparator)) {
            return isGreaterOrEqualBit(compareBits);
        } else {
            throw new SQLException("Invalid condition(" + comparator + ") expression!");
        }
    }

    /**
     * Joins non-blank parts with single spaces, so "a" followed by "b" gives "a b". It returns
     * false and leaves the builder untouched when the builder is null or the value is blank.
     */
    public static boolean appendWithSpace(StringBuilder sb, String conditionValue) {
        if (sb == null || GeneralUtil.isBlank(conditionValue)) {
            return false;
        }
        if (GeneralUtil.isNotBlank(sb.toString())) {
            sb.append(" ");
        }
        sb.append(conditionValue);
        return true;
    }

    public static boolean isCurDateTimeStampFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDateTimeStamp"));
    }

    public static boolean isOrOperator(String op) {
        return (op != null && op.equalsIgnoreCase("Or"));
    }

    // Result bits: 0x10 equal, 0x01 less, 0x40 greater
    public static byte compareValues(Object left, Object right) throws Exception {
        byte compBit = 0;
        boolean eqFlag = false;
        boolean lessFlag = false;
        boolean greaterFlag = false;
        if (left == null && right == null) {
            eqFlag = true;
        } else if (left == null) {
            lessFlag = true;
        } else if (right == null) {
            greaterFlag = true;
        } else {
            // Binary data and streams cannot be compared, and comparing them throws SQLException.
            if ((left instanceof byte[]) || (right instanceof byte[])) {
                throw new SQLException(GeneralUtil.asText(left) + " and " + GeneralUtil.asText(right) + " objects comparison is not supported!");
            }
            if ((left instanceof InputStream) || (right instanceof InputStream)) {
                throw new SQLException(GeneralUtil.asText(left) + " and " + GeneralUtil.asText(right) + " objects comparison is not supported!");
            }
            // If either side is a Number the comparison is numeric. Matching Integer, Short or
            // Byte pairs compare directly. Otherwise the Long, then BigDecimal, then Double route
            // is tried.
            if ((left instanceof Number) || (right instanceof Number)) {
                int compInt;
                if ((left instanceof Integer) && (right instanceof Integer)) {
                    compInt = ((Integer) left).compareTo((Integer) right);
                } else if ((left instanceof Short) && (right instanceof Short)) {
                    compInt = ((Short) left).compareTo((Short) right);
                } else if ((left instanceof Byte) && (right instanceof Byte)) {
                    compInt = ((Byte) left).compareTo((Byte) right);
                } else if (GeneralUtil.isWholeNumber(left) && GeneralUtil.isWholeNumber(right)) {
                    Long longLeft = GeneralUtil.toLongObject(left);
                    Long longRight = GeneralUtil.toLongObject(right);
                    if (longLeft != null && longRight != null) {
                        compInt = longLeft.compareTo(longRight);
                    } else if ((left instanceof String) || (right instanceof String)) {
                        compInt = GeneralUtil.asText(left).compareTo(GeneralUtil.asText(right));
                    } else {
                        throw new SQLException(GeneralUtil.quoteSingle(left.toString()) + " and " + GeneralUtil.quoteSingle(right.toString()) + " number objects comparison used wrongly!");
                    }
                } else if ((left instanceof BigDecimal) || (right instanceof BigDecimal)) {
                    BigDecimal decimalLeft = GeneralUtil.toDecimal(left);
                    BigDecimal decimalRight = GeneralUtil.toDecimal(right);
                    if (decimalLeft != null && decimalRight != null) {
                        // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 are equal.
                        compInt = decimalLeft.compareTo(decimalRight);
                    } else if ((left instanceof String) || (right instanceof String)) {
                        compInt = GeneralUtil.asText(left).compareTo(GeneralUtil.asText(right));
                    } else {
                        throw new SQLException(GeneralUtil.quoteSingle(left.toString()) + " and " + GeneralUtil.quoteSingle(right.toString()) + " bigdecimal objects comparison used wrongly!");
                    }
                } else {
                    Double doubleLeft = GeneralUtil.toDoubleBoxed2(left);
                    Double doubleRight = GeneralUtil.toDoubleBoxed2(right);
                    if (doubleLeft != null && doubleRight != null) {
                        compInt = doubleLeft.compareTo(doubleRight);
                    } else if ((left instanceof String) || (right instanceof String)) {
                        compInt = GeneralUtil.asText(left).compareTo(GeneralUtil.asText(right));
                    } else {
                        throw new SQLException(GeneralUtil.quoteSingle(left.toString()) + " and " + GeneralUtil.quoteSingle(right.toString()) + " double objects comparison used wrongly!");
                    }
                }
                if (compInt == 0) {
                    eqFlag = true;
                } else if (compInt < 0) {
                    lessFlag = true;
                } else {
                    greaterFlag = true;
                }
            } else if (left instanceof Date) {
                Date dateLeft = (Date) left;
                Date dateRight = GeneralUtil.toDateOrNull(right);
                if (dateRight == null) {
                    throw new SQLException(GeneralUtil.quoteSingle(GeneralUtil.valueText(left)) + " and " + GeneralUtil.quoteSingle(GeneralUtil.valueText(right)) + " date objects comparison used wrongly!");
                }
                long leftTime = dateLeft.getTime();
                long rightTime = dateRight.getTime();
                if (leftTime == rightTime) {
                    eqFlag = true;
                } else if (leftTime < rightTime) {
                    lessFlag = true;
                } else {
                    greaterFlag = true;
                }
            } else if ((left instanceof Boolean) && (right instanceof Boolean)) {
                eqFlag = left.equals(right);
            } else {
                // Every other pairing compares text lexicographically, so "10" sorts before "9".
                String leftText = GeneralUtil.asText(left);
                String rightText = GeneralUtil.asText(right);
                if (leftText.equals(rightText)) {
                    eqFlag = true;
                } else if (leftText.compareTo(rightText) < 0) {
                    lessFlag = true;
                } else {
                    greaterFlag = true;
                }
            }
        }
        if (eqFlag) {
            compBit = 16;
        }
        if (lessFlag) {
            compBit = (byte) (compBit + 1);
        }
        if (greaterFlag) {
            compBit = (byte) (compBit + 64);
        }
        return compBit;
    }

    public static Tokenizer tokenizeSpaces(String text) {
        return tokenize(text, " \t\n\r\f", false);
    }

    public static Tokenizer tokenizeArithmetic(String text, boolean delimited) {
        return tokenize(text, " \t\n\r\f+-*/", delimited);
    }

    /**
     * CodeFromStr(Str) takes exactly one argument. Its text, read with valueText, is passed to
     * GeneralUtil.toAsciiName.
     */
    private static String evaluateCodeFromStr(String fnName, Object[] args, short argc) throws SQLException {
        if (argc < 1 || argc > 1) {
            throw new SQLException(fnName + "(Str) usage is valid!");
        }
        String valueStr = GeneralUtil.valueText(args[0]);
        return GeneralUtil.toAsciiName(valueStr);
    }

    private static Timestamp currentTimestamp() {
        return GeneralUtil.nowTimestamp();
    }

    /**
     * Splits argument text at commas, trims each piece and parses it with parseExpression at the
     * unchanged depth, so "x+1, 2" gives two subtrees. Blank text gives null rather than an empty
     * list.
     */
    public static ArrayList parseArgumentList(String argsText, int indent) throws Exception {
        ArrayList functionNodes;
        String argsText2 = GeneralUtil.trimText(argsText);
        if (GeneralUtil.isBlank(argsText2)) {
            functionNodes = null;
        } else {
            Tokenizer tokenizer = tokenize(argsText2, ",", false);
            int functionParamsSize = tokenizer.size();
            if (functionParamsSize <= 0) {
                functionNodes = null;
            } else {
                functionNodes = new ArrayList();
                for (int i = 0; i < functionParamsSize; i++) {
                    String functionParamText = GeneralUtil.trimText(tokenizer.getToken(i));
                    functionNodes.add(parseExpression(functionParamText, indent));
                }
            }
        }
        return functionNodes;
    }

    /**
     * Reads the shared date-function arguments: an optional leading Date and then an optional
     * numeric offset. More than two arguments are refused, and args must hold at least one
     * element. Each caller reads the offset in its own unit (days, weeks, months, hours, minutes,
     * seconds or years). The result map holds "cal" and "numberDif".
     */
    private static HashMap parseDateArgs(String str, Object[] args) throws Exception {
        Calendar calendarInstance;
        boolean hasNumInfo = false;
        int argc = args == null ? 0 : args.length;
        if (argc >= 3) {
            throw new SQLException(str + GeneralUtil.localizedOrKey("screen.function.datetime.parameter.valid"));
        }
        Object dateObj = args[0];
        if (dateObj == null || !(dateObj instanceof Date)) {
            calendarInstance = null;
        } else {
            calendarInstance = GeneralUtil.toCalendar((Date) dateObj);
        }
        boolean hasDateObj = calendarInstance != null;
        // Without a Date argument the calendar is the current moment.
        if (calendarInstance == null) {
            calendarInstance = Calendar.getInstance();
        }
        // When a Date was given, the offset is the second argument if present. Otherwise the first
        // argument itself is read as the offset, so Day(5) means today plus five days.
        if (hasDateObj) {
            dateObj = argc >= 2 ? args[1] : null;
        }
        Number numInfo = GeneralUtil.toNumberOrNull(dateObj);
        // A present but non-numeric offset is rejected. A null offset is kept as null and means no
        // shift.
        if (numInfo == null && dateObj != null) {
            hasNumInfo = true;
        }
        if (hasNumInfo) {
            throw new SQLException(str + " " + GeneralUtil.localizedOrKey("screen.parameter.invalid"));
        }
        HashMap map = new HashMap();
        map.put("cal", calendarInstance);
        map.put("numberDif", numInfo);
        return map;
    }

    public static boolean isGreaterBit(byte bits) {
        return (bits & 0x40) > 0;
    }

    /**
     * Both ends must be chr, and the whole text must form one token for Tokenizer's default rules.
     * This rejects text that only starts and ends with the character but holds several top-level
     * tokens.
     */
    public static boolean isWrappedBy(String expr, String chr) {
        if (GeneralUtil.isBlank(expr)) {
            return false;
        }
        if (expr.startsWith(chr) && expr.endsWith(chr) && new Tokenizer(expr).size() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isCurDateTimeStampNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurDateTimeStampNumber"));
    }

    public static boolean isOrderKeyword(String word) {
        return (word != null && word.equalsIgnoreCase("Order"));
    }

    public static Tokenizer tokenizeSemicolons(String text) {
        return tokenize(text, ";", false);
    }

    /**
     * Count(Object) returns the ONE_BYTE constant for a non-null value and null for a null value.
     * It adds nothing up itself.
     */
    public static Object evaluateCount(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(fnName + "(Object) usage is valid!");
        }
        Object valueObj = args[0];
        if (valueObj == null) {
            return null;
        }
        return GeneralUtil.ONE_BYTE;
    }

    private static java.sql.Date currentDayStart() {
        return GeneralUtil.todaySqlDate();
    }

    /**
     * 0x50 joins the equal bit 0x10 and the greater bit 0x40.
     */
    public static boolean isGreaterOrEqualBit(byte bits) {
        return (bits & 0x50) > 0;
    }

    public static boolean isCurTimeNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurTimeNumber"));
    }

    public static boolean isPercentWildcard(String token) {
        return (token != null && token.equals("%"));
    }

    public static Tokenizer tokenizeSymbols(String text) {
        return tokenizeOperators(text, true);
    }

    /**
     * Today or CurDate([Date or DifDay]): no argument gives the start of today. A Date gives the
     * start of that day, and null stays null. A number gives today shifted by whole days through
     * toIntOrZero, so -1 gives yesterday. Any other value throws.
     */
    private static Date evaluateCurDateOffset(String fnName, Object[] args, short argc) throws SQLException {
        if (argc > 1) {
            throw new SQLException(fnName + "([Date or DifDay]) usage is valid!");
        }
        if (argc == 0) {
            return ExpressionEvaluator.currentDayStart();
        }
        Object firstArg = args[0];
        if (firstArg == null) {
            return null;
        }
        if (firstArg instanceof Date) {
            return GeneralUtil.sqlDateOfDayStart((Date) firstArg);
        }
        Double doubleNumber = GeneralUtil.toDoubleBoxed2(firstArg);
        if (doubleNumber == null) {
            throw new SQLException(fnName + "(Date or DifDay) parameter can be given!");
        }
        Date curDate = ExpressionEvaluator.currentDayStart();
        int day = GeneralUtil.toIntOrZero(doubleNumber);
        return day != 0 ? GeneralUtil.addDaysToDate(curDate, day) : curDate;
    }

    public static boolean isLessBit(byte bits) {
        return (bits & 1) > 0;
    }

    public static boolean isCurTimeStampNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("CurTimeStampNumber"));
    }

    public static boolean isRefValueFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("RefValue"));
    }

    public static Tokenizer tokenizeExpression(String text) {
        return tokenizeArithmetic(text, true);
    }

    /**
     * CurDateTime([Date or DifDay]) keeps the time of day and allows fractional days. 0.5 adds
     * 43200000 ms, which is twelve hours. A Date argument is converted to java.sql.Date, and null
     * stays null.
     */
    private static Date evaluateCurTimeOffset(String fnName, Object[] args, short argc) throws SQLException {
        Date curDate;
        if (argc > 1) {
            throw new SQLException(fnName + "([Date or DifDay]) usage is valid!");
        }
        if (argc == 0) {
            return ExpressionEvaluator.currentDate();
        }
        Object firstArg = args[0];
        if (firstArg == null) {
            return null;
        }
        if (firstArg instanceof Date) {
            return GeneralUtil.toSqlDate((Date) firstArg);
        }
        Double doubleNumber = GeneralUtil.toDoubleBoxed2(firstArg);
        if (doubleNumber == null) {
            throw new SQLException(fnName + "(Date or DifDay) parameter can be given!");
        }
        Date curDate2 = ExpressionEvaluator.currentDate();
        double difDay = doubleNumber.doubleValue();
        if (difDay == 0.0d) {
            curDate = curDate2;
        } else {
            curDate = new java.sql.Date(curDate2.getTime() + ((long) (difDay * 8.64E7d)));
        }
        return curDate;
    }

    /**
     * 0x11 joins the equal bit 0x10 and the less bit 0x01.
     */
    public static boolean isLessOrEqualBit(byte bits) {
        return (bits & 0x11) > 0;
    }

    public static boolean isDateType(String keyword) {
        return (keyword != null && keyword.equalsIgnoreCase("DATE"));
    }

    public static boolean isRoundFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Round"));
    }

    public static Tokenizer tokenizeComparison(String text) {
        return tokenize(text, " \t\n\r\f=<>!", true);
    }

    /**
     * Now or CurDateTimeStamp([DifDay]) never accepts a Date argument. A numeric argument shifts
     * the current timestamp by fractional days, so 1.25 adds 108000000 ms, which is 30 hours. A
     * non-numeric argument throws.
     */
    private static Timestamp evaluateTimestampOffset(String fnName, Object[] args, short argc) throws SQLException {
        if (argc > 1) {
            throw new SQLException(fnName + "([DifDay]) usage is valid!");
        }
        Timestamp curTimestamp = ExpressionEvaluator.currentTimestamp();
        if (argc == 1) {
            Object firstArg = args[0];
            Double doubleNumber = GeneralUtil.toDoubleBoxed2(firstArg);
            if (doubleNumber == null) {
                throw new SQLException(fnName + "(DifDay) parameter must be numeric!");
            }
            double difDay = doubleNumber.doubleValue();
            if (difDay != 0.0d) {
                curTimestamp = new Timestamp(curTimestamp.getTime() + ((long) (difDay * 8.64E7d)));
            }
        }
        return curTimestamp;
    }

    /**
     * True whenever the equal bit is clear. That includes the empty mask from two unequal
     * Booleans.
     */
    public static boolean isNotEqualBit(byte bits) {
        return (bits & 0x10) == 0;
    }

    public static boolean isDateDifMonthFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("DateDifMonth"));
    }

    public static boolean isSecondFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Second"));
    }

    /**
     * DateDifMonth(Date or DifMonth[, DifMonth]) needs at least one argument. The calendar is
     * shifted by the offset's whole months, so -3 from today gives the date three months back, and
     * the result is a java.sql.Date.
     */
    public static Object evaluateDateDifMonth(String fnName, Object[] args, short argc) throws Exception {
        if (argc <= 0) {
            throw new SQLException(fnName + GeneralUtil.localizedOrKey("screen.function.datetime.parameter.valid"));
        }
        HashMap dateInfoMap = parseDateArgs(fnName, args);
        Calendar dateCal = (Calendar) dateInfoMap.get("cal");
        Number difMonthInfo = (Number) dateInfoMap.get("numberDif");
        if (difMonthInfo != null) {
            dateCal = GeneralUtil.addMonthsToCalendar(dateCal, difMonthInfo.intValue());
        }
        return GeneralUtil.toSqlDateFromCalendar(dateCal);
    }

    /**
     * Removes one wrapping pair per pass until the text is no longer one parenthesised token, and
     * always returns the trimmed text. "(a)+(b)" is left alone because it is not a single token.
     */
    public static String stripOuterParens(String text) {
        while (true) {
            String trimmed = GeneralUtil.trimText(text);
            if (!isParenWrapped(trimmed)) {
                return trimmed;
            }
            text = trimmed.substring(1, trimmed.length() - 1);
        }
    }

    public static boolean isDateFromStrFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("DateFromStr"));
    }

    public static boolean isSelectKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("Select"));
    }

    /**
     * DateFromStr(StrDate[, Format]): without a format, the format is detected from the text and
     * the text is normalised to it. A format of at most 11 characters, such as "yyyy-MM-dd",
     * parses to a date; a longer one, such as "yyyy-MM-dd HH:mm", parses to a timestamp.
     */
    private static Date evaluateDateFromStr(String fnName, Object[] args, short argc) throws SQLException {
        String fmtText = null;
        if (argc < 1 || argc > 2) {
            throw new SQLException(fnName + "(StrDate[, Format]) usage is valid!");
        }
        Object valueObj = args[0];
        String valueText2 = GeneralUtil.asText(valueObj);
        if (argc > 1) {
            Object fmtObj = args[1];
            fmtText = GeneralUtil.asText(fmtObj);
        }
        if (GeneralUtil.isBlank(fmtText)) {
            String timeFmtText = GeneralUtil.timeFormatFor(valueText2);
            valueText2 = GeneralUtil.normalizeDateString(valueText2, timeFmtText);
            fmtText = timeFmtText;
        }
        if (GeneralUtil.lengthOf(fmtText) <= 11) {
            return GeneralUtil.parseDateChecked(valueText2, fmtText);
        }
        return GeneralUtil.timestampFromParse(valueText2, fmtText);
    }

    /**
     * The single-token test keeps "(a)+(b)" from counting as wrapped, which is what lets
     * stripOuterParens and parseExpression stop at the right layer.
     */
    public static boolean isParenWrapped(String expr) {
        if (GeneralUtil.isBlank(expr)) {
            return false;
        }
        if (expr.startsWith("(") && expr.endsWith(")") && new Tokenizer(expr).size() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isDayFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Day"));
    }

    public static boolean isSmallIntName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("SMALLINT"));
    }

    /**
     * Day([Date][, DifDay]): the offset is added as whole days before the day of month is read.
     * The result is narrowed to a byte, which always fits a day of month.
     */
    public static Object evaluateDay(String fnName, Object[] args, short argc) throws Exception {
        int dayInt;
        if (argc <= 0) {
            dayInt = GeneralUtil.currentDayOfMonth();
        } else {
            HashMap dateInfoMap = parseDateArgs(fnName, args);
            Calendar dateCal = (Calendar) dateInfoMap.get("cal");
            Number difDayInfo = (Number) dateInfoMap.get("numberDif");
            if (difDayInfo != null) {
                dateCal = GeneralUtil.addDays(dateCal, difDayInfo.intValue());
            }
            dayInt = GeneralUtil.dayOfMonth(dateCal);
        }
        return (byte) dayInt;
    }

    public static boolean isDoubleQuoted(String expr) {
        return isWrappedBy(expr, Character.toString('\"'));
    }

    public static boolean isDecimalName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("DECIMAL"));
    }

    public static boolean isStrFromDateFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("StrFromDate"));
    }

    /**
     * Hour([Date][, DifHour]) shifts the calendar by whole hours through intValue before reading
     * the hour.
     */
    public static Object evaluateHour(String fnName, Object[] args, short argc) throws Exception {
        int hourInt;
        if (argc <= 0) {
            hourInt = GeneralUtil.currentHourInt();
        } else {
            HashMap dateInfoMap = parseDateArgs(fnName, args);
            Calendar dateCal = (Calendar) dateInfoMap.get("cal");
            Number difHourInfo = (Number) dateInfoMap.get("numberDif");
            if (difHourInfo != null) {
                dateCal = GeneralUtil.addHours(dateCal, difHourInfo.intValue());
            }
            hourInt = GeneralUtil.hourOf(dateCal);
        }
        return (byte) hourInt;
    }

    public static boolean isSingleQuoted(String expr) {
        return isWrappedBy(expr, "'");
    }

    public static boolean isDescKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("Desc"));
    }

    public static boolean isStrFromNumberFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("StrFromNumber"));
    }

    /**
     * IfValue(Left, Condition, Right[, Then][, Else]) takes the comparator from args[1] as text,
     * for example IfValue(x, ">", 5, "big", "small"). Without Then or Else it returns Boolean TRUE
     * or FALSE.
     */
    private static Object evaluateIfValue(String fnName, Object[] args, short argc) throws Exception {
        if (argc < 3 || argc > 5) {
            throw new SQLException(fnName + "(LeftValue, Condition, RightValue[,ThenValue][,ElseValue]) usage is valid!");
        }
        Object leftObject = args[0];
        String conditionStr = GeneralUtil.asText(args[1]);
        Object rightObject = args[2];
        if (evaluateCondition(leftObject, rightObject, conditionStr)) {
            return argc >= 4 ? args[3] : Boolean.TRUE;
        }
        return argc >= 5 ? args[4] : Boolean.FALSE;
    }

    /**
     * Only the exact keywords BLOB and LONGBINARY count as binary types.
     */
    public static boolean isBinaryType(String keyword) {
        return (isBlobType(keyword) || isLongBinaryType(keyword));
    }

    public static boolean isDivideOperator(String token) {
        return (token != null && token.equals("/"));
    }

    public static boolean isStrLenFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("StrLen"));
    }

    /**
     * InStr(Source, Look) gives a 1-based position, so ("abcd", "cd") gives 3, and not found gives
     * -1 + 1 = 0. Two blank texts give 1, and one blank text gives 0.
     */
    public static Object evaluateInStr(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 2) {
            throw new SQLException(fnName + "(StrSource, StrLook) usage is valid!");
        }
        String strSource = GeneralUtil.valueText(args[0]);
        String strLook = GeneralUtil.valueText(args[1]);
        if (GeneralUtil.isBlank(strSource) && GeneralUtil.isBlank(strLook)) {
            return 1;
        }
        if (!GeneralUtil.isBlank(strSource) && !GeneralUtil.isBlank(strLook)) {
            return strSource.indexOf(strLook) + 1;
        }
        return GeneralUtil.ZERO_INTEGER;
    }

    public static boolean isNumericType(String keyword) {
        return (isDecimalType(keyword) || isBigDecimalLiteral(keyword));
    }

    public static boolean isEqualOperator(String token) {
        return (token != null && token.equals("="));
    }

    public static boolean isSubStrFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("SubStr"));
    }

    /**
     * InStrSet(Set, Look): Set is a comma list whose entries match Look exactly or act as
     * "low-high" ranges. The result is the 1-based index of the first matching entry, or 0 when
     * nothing matches. ("1-5,10", "3") gives 1, and ("a,b-d", "c") gives 2 by text order. Two
     * blank texts give 1.
     */
    public static Object evaluateInStrSet(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 2) {
            throw new SQLException(fnName + "(StrSourceSet, StrLook) usage is valid!");
        }
        String strSource = GeneralUtil.valueText(args[0]);
        String strLook = GeneralUtil.valueText(args[1]);
        if (GeneralUtil.isBlank(strSource) && GeneralUtil.isBlank(strLook)) {
            return 1;
        }
        String[] tokens = GeneralUtil.splitTrimmed(strSource, ",");
        int tokenSize = tokens == null ? 0 : tokens.length;
        if (tokenSize != 0 && !GeneralUtil.isBlank(strLook)) {
            BigDecimal lookDec = null;
            for (int i = 0; i < tokenSize; i++) {
                String singleVal = tokens[i];
                if (!GeneralUtil.equalsNullSafe(singleVal, strLook)) {
                    // entries may also be ranges split at '-'
                    String str1 = GeneralUtil.textBefore(singleVal, "-");
                    // Entries for which textBefore gives null are skipped.
                    if (str1 == null) {
                        continue;
                    }
                    if (lookDec == null) {
                        // Look is converted once and reused. Bounds compare numerically when both
                        // sides parse as decimals; otherwise they compare as text, and a blank
                        // bound leaves that side open.
                        lookDec = GeneralUtil.toDecimal(strLook);
                    }
                    BigDecimal str1Dec = GeneralUtil.toDecimal(str1);
                    if (lookDec != null && str1Dec != null ? str1Dec.compareTo(lookDec) > 0 : GeneralUtil.isNotBlank(str1) && str1.compareTo(strLook) > 0) {
                        continue;
                    }
                    String strVal2 = GeneralUtil.textAfter(singleVal, "-");
                    BigDecimal str2Dec = GeneralUtil.toDecimal(strVal2);
                    if (lookDec != null && str2Dec != null ? str2Dec.compareTo(lookDec) < 0 : GeneralUtil.isNotBlank(strVal2) && strVal2.compareTo(strLook) < 0) {
                        continue;
                    }
                }
                return i + 1;
            }
            return GeneralUtil.ZERO_INTEGER;
        }
        return GeneralUtil.ZERO_INTEGER;
    }

    public static boolean isIntegralType(String keyword) {
        return (isSmallIntOrInteger(keyword) || isBigIntLiteral(keyword) || isByteLiteral(keyword));
    }

    public static boolean isFalseKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("False"));
    }

    public static boolean isMinusOperator(String token) {
        return (token != null && token.equals("-"));
    }

    /**
     * IsNull(Object, NewValue) returns NewValue when the first argument is empty by
     * GeneralUtil.isEmptyValue, and otherwise returns the first argument unchanged.
     */
    public static Object evaluateCoalesce(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 2) {
            throw new SQLException(fnName + "(Object, NewValue) usage is valid!");
        }
        Object valueObj = args[0];
        Object newValue = args[1];
        if (GeneralUtil.isEmptyValue(valueObj)) {
            return newValue;
        }
        return valueObj;
    }

    public static boolean isLongType(String keyword) {
        return (isLongCharType(keyword) || isLongTextType(keyword));
    }

    public static boolean isFloorFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Floor"));
    }

    public static boolean isSumFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Sum"));
    }

    /**
     * Lower(Text) mirrors evaluateUpper, using GeneralUtil.toLowerLocale.
     */
    public static Object evaluateLower(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(fnName + "(Text) usage is valid!");
        }
        Object valueObj = args[0];
        String text = GeneralUtil.asText(valueObj);
        return GeneralUtil.toLowerLocale(text);
    }

    public static boolean isAnyNumericType(String keyword) {
        return (isIntegralType(keyword) || isNumericType(keyword));
    }

    public static boolean isFromKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("From"));
    }

    public static boolean isTimestampName(String fn) {
        return (fn != null && fn.equalsIgnoreCase("TIMESTAMP"));
    }

    /**
     * Min and Max with one argument return it unchanged, so a single call compares nothing.
     */
    public static Object evaluateMinMax(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(fnName + "(Object) usage is valid!");
        }
        Object valueObj = args[0];
        return valueObj;
    }

    /**
     * Matches only the exact upper-case keywords VARCHAR, TEXT and CHAR. isCharacterType adds
     * LONGCHAR and LONGTEXT.
     */
    public static boolean isStringType(String keyword) {
        return isVarcharType(keyword) || isTextType(keyword) || isCharLiteral(keyword);
    }

    public static boolean isGreaterOperator(String token) {
        return (token != null && token.equals(">"));
    }

    public static boolean isToKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("To"));
    }

    /**
     * Minute([Date][, DifMinute]) shifts by whole minutes before reading the minute, and the
     * result is narrowed to a byte.
     */
    public static Object evaluateMinute(String fnName, Object[] args, short argc) throws Exception {
        int minuteInt;
        if (argc <= 0) {
            minuteInt = GeneralUtil.currentMinuteInt();
        } else {
            HashMap dateInfoMap = parseDateArgs(fnName, args);
            Calendar dateCal = (Calendar) dateInfoMap.get("cal");
            Number difMinuteInfo = (Number) dateInfoMap.get("numberDif");
            if (difMinuteInfo != null) {
                dateCal = GeneralUtil.addMinutes(dateCal, difMinuteInfo.intValue());
            }
            minuteInt = GeneralUtil.minuteOf(dateCal);
        }
        return (byte) minuteInt;
    }

    public static boolean isCharacterType(String keyword) {
        return isStringType(keyword) || isLongType(keyword);
    }

    public static boolean isGreaterOrEqualOperator(String token) {
        if (token == null) {
            return false;
        }
        if (token.equals(">=") || token.equals("=>")) {
            return true;
        }
        return false;
    }

    public static boolean isTodayFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Today"));
    }

    /**
     * Mod(number, modNumber): an empty first argument gives null, and a null or non-numeric
     * modulus throws. The remainder uses double %, which keeps the sign of the dividend: -7 mod 3
     * gives -1.0 and 7.5 mod 2 gives 1.5. A zero modulus gives NaN rather than an exception.
     */
    public static Object evaluateMod(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 2) {
            throw new SQLException(fnName + "(number, modNumber) way, valid!");
        }
        Object numberObj = args[0];
        if (GeneralUtil.isEmptyValue(numberObj)) {
            return null;
        }
        Object modNumberObj = args[1];
        if (modNumberObj == null) {
            throw new SQLException(fnName + " function modNumber must be not null!");
        }
        Number modNumber = GeneralUtil.toNumberOrNull(numberObj);
        if (modNumber == null) {
            throw new SQLException(fnName + " function first parameter invalid!");
        }
        Number modModNumber = GeneralUtil.toNumberOrNull(modNumberObj);
        if (modModNumber == null) {
            throw new SQLException(fnName + " function second parameter invalid!");
        }
        return modNumber.doubleValue() % modModNumber.doubleValue();
    }

    public static boolean isBigDecimalLiteral(String keyword) {
        return (keyword != null && keyword.equals("BIGDECIMAL"));
    }

    public static boolean isGroupKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("Group"));
    }

    public static boolean isTrimFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Trim"));
    }

    /**
     * Month([Date][, DifMonth]) shifts by whole months through addMonthsToCalendar, then reads the
     * month as a byte.
     */
    public static Object evaluateMonth(String fnName, Object[] args, short argc) throws Exception {
        int monthInt;
        if (argc <= 0) {
            monthInt = GeneralUtil.currentMonthInt();
        } else {
            HashMap dateInfoMap = parseDateArgs(fnName, args);
            Calendar dateCal = (Calendar) dateInfoMap.get("cal");
            Number difMonthInfo = (Number) dateInfoMap.get("numberDif");
            if (difMonthInfo != null) {
                dateCal = GeneralUtil.addMonthsToCalendar(dateCal, difMonthInfo.intValue());
            }
            monthInt = GeneralUtil.monthOf(dateCal);
        }
        return (byte) monthInt;
    }

    public static boolean isBigIntLiteral(String keyword) {
        return (keyword != null && keyword.equals("BIGINT"));
    }

    public static boolean isHourFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Hour"));
    }

    public static boolean isTrueKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("True"));
    }

    /**
     * Second([Date][, DifSecond]) shifts by whole seconds before reading the second.
     */
    public static Object evaluateSecond(String fnName, Object[] args, short argc) throws Exception {
        int secondInt;
        if (argc <= 0) {
            secondInt = GeneralUtil.currentSecondInt();
        } else {
            HashMap dateInfoMap = parseDateArgs(fnName, args);
            Calendar dateCal = (Calendar) dateInfoMap.get("cal");
            Number difSecondInfo = (Number) dateInfoMap.get("numberDif");
            if (difSecondInfo != null) {
                dateCal = GeneralUtil.addSeconds(dateCal, difSecondInfo.intValue());
            }
            secondInt = GeneralUtil.secondOf(dateCal);
        }
        return (byte) secondInt;
    }

    public static boolean isBlobType(String keyword) {
        return (keyword != null && keyword.equals("BLOB"));
    }

    public static boolean isIfValueFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("IfValue"));
    }

    public static boolean isUpperFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Upper"));
    }

    /**
     * StrFromDate(Date[, Format]): null gives null and a value that is not a Date throws. Without
     * a format, a Timestamp uses the date-time pattern and other dates use the date pattern. The
     * format MSN, in any case, returns the epoch milliseconds as text; every other result goes
     * through stripMidnightTime.
     */
    private static String evaluateStrFromDate(String fnName, Object[] args, short argc) throws SQLException {
        if (argc < 1 || argc > 2) {
            throw new SQLException(fnName + "(Date[, Format]) usage is valid!");
        }
        Object valueObj = args[0];
        if (valueObj == null) {
            return null;
        }
        if (!(valueObj instanceof Date)) {
            throw new SQLException(fnName + " " + GeneralUtil.localizedOrKey("screen.date.parameter.invalid"));
        }
        String fmtText = null;
        if (argc > 1) {
            Object fmtObj = args[1];
            fmtText = GeneralUtil.asText(fmtObj);
        }
        if (valueObj instanceof Timestamp) {
            if (GeneralUtil.isBlank(fmtText)) {
                fmtText = GeneralUtil.dateTimeFormatPattern();
            }
        } else if (GeneralUtil.isBlank(fmtText)) {
            fmtText = GeneralUtil.dateFormatPattern();
        }
        Date date = (Date) valueObj;
        if (GeneralUtil.equalsIgnoreCaseNullSafe(fmtText, "MSN")) {
            return Long.toString(date.getTime());
        }
        String dateText = GeneralUtil.formatDate(date, fmtText);
        return GeneralUtil.stripMidnightTime(dateText);
    }

    public static boolean isByteLiteral(String keyword) {
        return (keyword != null && keyword.equals("BYTE"));
    }

    /**
     * The full set of call names parseExpression recognises, besides the four aggregates.
     */
    public static boolean isBuiltinFunction(String str) {
        return (isValueFromLocaleFunction(str) || isIfValueFunction(str) || isCaseValueFunction(str) || isIsNullFunction(str) || isTodayFunction(str) || isCurDateFunction(str) || isNowFunction(str) || isCurDateTimeFunction(str) || isCurDateTimeStampFunction(str) || isUpperFunction(str) || isLowerFunction(str) || isTrimFunction(str) || isSubStrFunction(str) || isStrLenFunction(str) || isInStrFunction(str) || isInStrSetFunction(str) || isModFunction(str) || isRoundFunction(str) || isFloorFunction(str) || isDateFromStrFunction(str) || isStrFromDateFunction(str) || isStrFromNumberFunction(str) || isCodeFromStrFunction(str) || isCurDateNumberFunction(str) || isCurDateTimeNumberFunction(str) || isCurDateTimeStampNumberFunction(str) || isCurTimeNumberFunction(str) || isCurTimeStampNumberFunction(str) || isYearFunction(str) || isMonthFunction(str) || isDayFunction(str) || isWeekDayFunction(str) || isHourFunction(str) || isMinuteFunction(str) || isSecondFunction(str) || isDateDifMonthFunction(str) || isRefValueFunction(str));
    }

    public static boolean isValueFromLocaleFunction(String str) {
        return (str != null && str.equalsIgnoreCase("ValueFromLocale"));
    }

    /**
     * StrFromNumber(Number[, Format]): an empty value gives null and a value that cannot become a
     * BigDecimal throws. The format defaults to "##0.00" and is passed to
     * GeneralUtil.formatDecimalWith.
     */
    private static String evaluateNumberFormat(String fnName, Object[] args, short a2size) throws SQLException {
        if (a2size < 1 || a2size > 2) {
            throw new SQLException(fnName + "(Number[, Format]) usage is valid!");
        }
        Object numberObj = args[0];
        if (GeneralUtil.isEmptyValue(numberObj)) {
            return null;
        }
        BigDecimal decimalNumber = GeneralUtil.toDecimal(numberObj);
        if (decimalNumber == null) {
            throw new SQLException(fnName + " function first parameter invalid!");
        }
        String fmtText = "##0.00";
        if (a2size > 1) {
            fmtText = GeneralUtil.asText(args[1]);
        }
        return GeneralUtil.formatDecimalWith(decimalNumber, fmtText);
    }

    public static boolean isCharLiteral(String keyword) {
        return (keyword != null && keyword.equals("CHAR"));
    }

    /**
     * True for + - * or /, compared exactly.
     */
    public static boolean isArithmeticOperator(String str) {
        return isPlusOperator(str) || isMinusOperator(str) || isStarOperator(str) || isDivideOperator(str);
    }

    public static boolean isVarcharLiteral(String keyword) {
        return (keyword != null && keyword.equalsIgnoreCase("VARCHAR"));
    }

    /**
     * StrLen(Text) returns GeneralUtil.lengthOf of the argument's text.
     */
    public static Object evaluateStrLen(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(fnName + "(Text) usage is valid!");
        }
        Object valueObj = args[0];
        String text = GeneralUtil.asText(valueObj);
        return GeneralUtil.lengthOf(text);
    }

    public static boolean isDateLiteral(String keyword) {
        return (keyword != null && keyword.equals("DATE"));
    }

    public static boolean isBooleanLiteral(String literal) {
        return isTrueKeyword(literal) || isFalseKeyword(literal);
    }

    public static boolean isWeekDayFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("WeekDay"));
    }

    /**
     * SubStr(Text, Start[, Length]) counts from 1. Without a length it returns the text from Start
     * onward. With a length the end index is Start - 1 + Length, so ("abcdef", 2, 3) gives "bcd".
     * A Start or Length below 1 throws.
     */
    public static Object evaluateSubStr(String fnName, Object[] args, short argc) throws Exception {
        if (argc < 2 || argc > 3) {
            throw new SQLException(fnName + "(Text, IndexStart[, Length]) usage is valid!");
        }
        Object strObj = args[0];
        Object indexStartObj = args[1];
        int indexStart = GeneralUtil.toIntOrZero(indexStartObj);
        if (indexStart <= 0) {
            throw new SQLException(fnName + ", 'IndexStart' must begin with 1 at least!");
        }
        int len = 0;
        String text = GeneralUtil.asText(strObj);
        if (argc <= 2) {
            return GeneralUtil.substringFrom(text, indexStart - 1);
        }
        if (argc >= 2) {
            len = GeneralUtil.toIntOrZero(args[2]);
        }
        if (len <= 0) {
            throw new SQLException(fnName + ", 'Length' if defined, must begin with 1 at least!");
        }
        int indexBegin = indexStart - 1;
        return GeneralUtil.substringSafe(text, indexBegin, len + indexBegin);
    }

    public static boolean isDateOrTimestamp(String keyword) {
        return isDateLiteral(keyword) || isTimestampType(keyword);
    }

    /**
     * Matches SQL type names case-insensitively, unlike the case-sensitive isXxxType checks that
     * convertToType and formatLiteral use.
     */
    public static boolean isSqlTypeName(String keyword) {
        return isVarcharLiteral(keyword) || isCharName(keyword) || isBigIntName(keyword) || isIntegerName(keyword) || isSmallIntName(keyword) || isByteName(keyword) || isDecimalName(keyword) || isMoneyType(keyword) || isNumberType(keyword) || isDateType(keyword) || isTimestampName(keyword);
    }

    public static boolean isWhereKeyword(String token) {
        return (token != null && token.equalsIgnoreCase("Where"));
    }

    /**
     * Sum(Object) passes a Number or null through unchanged. Any other type throws with its simple
     * class name, such as String.
     */
    public static Object evaluateSum(String fnName, Object[] args, short argc) throws Exception {
        if (argc != 1) {
            throw new SQLException(fnName + "(Object) usage is valid!");
        }
        Object valueObj = args[0];
        if (valueObj != null && !(valueObj instanceof Number)) {
            String className = GeneralUtil.textAfterLast(valueObj.getClass().getName(), ".");
            throw new SQLException(fnName + " function object type:'" + className + "' invalid!");
        }
        return valueObj;
    }

    public static boolean isDecimalType(String keyword) {
        return (keyword != null && keyword.equals("DECIMAL"));
    }

    public static boolean isStringTypeName(String keyword) {
        return isVarcharLiteral(keyword) || isCharName(keyword);
    }

    public static boolean isYearFunction(String fn) {
        return (fn != null && fn.equalsIgnoreCase("Year"));
    }

    /**
     * Trim(Text[, Size]): one argument trims the text, and a second argument is read as an int and
     * passed with the text to GeneralUtil.truncateText.
     */
    public static Object evaluateTrim(String fnName, Object[] args, short argc) throws Exception {
        if (argc <= 0 || argc >= 3) {
            throw new SQLException(fnName + "(Text[, Size]) usage is valid!");
        }
        Object strObj = args[0];
        String lastText;
        String text = GeneralUtil.asText(strObj);
        if (argc == 1) {
            lastText = GeneralUtil.trimText(text);
        } else {
            Object sizeObj = args[1];
            int size = GeneralUtil.toIntOrZero(sizeObj);
            lastText = GeneralUtil.truncateText(text, size);
        }
        return lastText;
    }

    public static boolean isIntegerType(String keyword) {
        return (keyword != null && keyword.equals("INTEGER"));
    }

    /**
     * Includes Like, Not Like and Is alongside the symbolic comparators. Only the ones
     * evaluateCondition handles can be evaluated.
     */
    public static boolean isComparisonOperator(String str) {
        return (isEqualOperator(str) || isLessThanOperator(str) || isLessOrEqualOperator(str) || isGreaterOperator(str) || isGreaterOrEqualOperator(str) || isNotEqualOperator(str) || isLikeOperator(str) || isNotLikeOperator(str) || isIsOperator(str));
    }
}
