/*
 * Parses a single SELECT statement into a list of FROM tables, select columns, a condition tree,
 * and GROUP BY and ORDER BY column lists. setSql strips block and line comments that lie outside
 * quoted literals, removes a trailing semicolon and clears earlier results, and setParams supplies
 * positional values for "?" items. parse then splits the token stream into clauses, checks that
 * they come in a valid order, and rewrites CROSS JOIN and INNER JOIN ... ON into comma-separated
 * tables plus extra AND conditions before filling the result fields. Each column item is split
 * recursively into additive or multiplicative terms and function calls, and WHERE text is split
 * into OR and AND lists of comparisons.
 */
package midavia.parse;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import midavia.column.CheckTypeList;
import midavia.column.ColumnExpression;
import midavia.column.ColumnMeta;
import midavia.column.Condition;
import midavia.column.QualifiedName;
import midavia.common.CommonUtils;
import midavia.function.SqlFunctions;
import midavia.function.TokenList;

public class SqlParser {
  /**
   * Keys of the map that splitFromWhere returns: the rewritten comma-separated FROM list, and the
   * ON conditions joined with " and ". parse reads both back.
   */
  private static final String FROM_NEW_KEY = "fromNEW";
  private static final String WHERE_START_KEY = "whereSTART";

  /**
   * Used only by getStatement and getConnection; no parsing step reads it.
   */
  private final Statement statement;
  private String sql;
  private ArrayList selectColumns;
  private ArrayList fromTables;
  /**
   * Holds a Condition for a single comparison or a CheckTypeList for an OR or AND list, as
   * parseCondition returns. It is null when there is no WHERE clause.
   */
  private Object condition;
  private ArrayList groupBy;
  private ArrayList orderBy;
  /**
   * Positional values keyed by a 1-based Integer. While this is null, a "?" item is parsed as
   * plain text.
   */
  private HashMap params;
  /**
   * Number of "?" items consumed so far. nextParamIndex pre-increments it, so the first lookup
   * uses key 1. Only setParams resets it.
   */
  private int paramIndex;

  public SqlParser(Statement statement) {
    this.statement = statement;
    // Placeholder handling stays off until setParams is called.
    this.params = null;
  }

  // Returns the index of the closing quote when the range [left, right] lies inside a
  // single quoted literal, otherwise -1.
  private int findOutsideSingleQuotedText(String text, int start, int left, int right) {
    int length = CommonUtils.lengthOf(text);
    int quoteIndex = -1;
    for (int index = start; index < length; ++index) {
      char ch = text.charAt(index);
      if (ch == '\'') {
        if (quoteIndex < 0) {
          quoteIndex = index;
        } else if (index <= right || quoteIndex >= left) {
          quoteIndex = -1;
        } else {
          return index;
        }
      }

      // Reaching left while no literal is open means the range starts in plain text.
      if (index >= left && quoteIndex < 0) {
        return -1;
      }
    }

    return -1;
  }

  private String stripBlockCommentsOutsideQuotes(String text, int startIndex) {
    int index = CommonUtils.lengthOf(text);
    if (index == 0) {
      return text;
    } else {
      int commentStart = text.indexOf("/*", startIndex);
      if (commentStart < 0) {
        return text;
      } else {
        int commentEnd = text.indexOf("*/", commentStart + 2);
        if (commentEnd < commentStart) {
          return text;
        } else {
          int quoteStart = this
              .findOutsideSingleQuotedText(text, startIndex, commentStart, commentEnd);
          // The marker sits inside a literal, so the search resumes just after that literal's
          // closing quote.
          if (quoteStart > 0) {
            ++quoteStart;
            return stripBlockCommentsOutsideQuotes(text, quoteStart);
          } else {
            commentEnd += 2;
            String prefix = text.substring(commentEnd);
            if (commentStart > 0) {
              prefix = text.substring(0, commentStart) + prefix;
            }

            return stripBlockCommentsOutsideQuotes(prefix, startIndex);
          }
        }
      }
    }
  }

  /**
   * Removes each "--" comment outside single-quoted literals, together with its line break. A
   * comment with no line break after it removes the rest of the text. Example: "select a --x\nfrom
   * t" becomes "select a from t".
   */
  private String stripLineCommentsOutsideQuotes(String text, int startIndex) {
    int index = CommonUtils.lengthOf(text);
    if (index == 0) {
      return text;
    } else {
      int commentStart = text.indexOf("--", startIndex);
      if (commentStart < 0) {
        return text;
      } else {
        int quoteStart = this
            .findOutsideSingleQuotedText(text, startIndex, commentStart, commentStart + 1);
        // The "--" lies inside a literal, so the search resumes after the closing quote.
        if (quoteStart > 0) {
          ++quoteStart;
          return stripLineCommentsOutsideQuotes(text, quoteStart);
        } else {
          // Takes the larger of the next '\n' and '\r' positions (codes 10 and 13). For "\r\n" the
          // cut therefore ends at the '\n', so the pair is dropped whole. If only one of the two
          // exists, its position is used; if neither exists, the result is -1.
          quoteStart = Math.max(text.indexOf(10, commentStart + 2),
              text.indexOf(13, commentStart + 2));
          String prefix = text.substring(0, commentStart);
          if (quoteStart > commentStart) {
            ++quoteStart;
            prefix = prefix + text.substring(quoteStart);
          }

          return this.stripLineCommentsOutsideQuotes(prefix, startIndex);
        }
      }
    }
  }

  /**
   * Builds a ColumnExpression tree for one column item and returns null for empty text. At depth 0
   * it first splits off a trailing alias. An unaliased "?" becomes a constant parameter. Otherwise
   * the text is split into additive terms or, if there are fewer than two, into multiplicative
   * factors, and each one is parsed again at depth + 1. A single remaining term may be a function
   * call, whose arguments go through parseColumns.
   */
  private ColumnExpression parseColumnItem(String clauseName, String text, int depth)
      throws SQLException {
    text = SqlFunctions.stripParentheses(text);
    if (CommonUtils.isNullOrEmpty(text)) {
      return null;
    } else {
      String alias = null;
      if (depth == 0) {
        TokenList tokenList = SqlFunctions.tokenizeWords(text);
        int tokens = tokenList.size();
        if (tokens <= 0) {
          throw new SQLException(clauseName + " includes invalid column!");
        }

        // number of trailing tokens that form the alias ("AS name" or "name")
        int sub = 0;
        // "expr AS name" drops two tokens. Example: the words price, *, 2, AS, total give the
        // alias total and the text "price * 2".
        if (tokens >= 3 && SqlFunctions.isAs(tokenList.getToken(tokens - 2))) {
          sub = 2;
        } else if (tokens >= 2) {
          String lastToken = tokenList.last();
          String secondLastToken = tokenList.secondToLast();
          if (!SqlFunctions.isMultiply(lastToken) && !SqlFunctions.isParenthesized(lastToken)
              && !SqlFunctions.isArithmeticOperator(secondLastToken)) {
            sub = 1;
          }
        }

        if (sub >= 1) {
          alias = tokenList.last();
          // joinTokens takes an inclusive end index here, so tokens - sub - 1 is the last token
          // before the alias words.
          text = SqlFunctions.stripParentheses(tokenList.joinTokens(0, tokens - sub - 1));
        }
      }

      ColumnExpression columnExpression = new ColumnExpression(text, alias);
      // Only a lone "?" without an alias counts as a parameter. Each such item consumes the next
      // counter value; when the map has no entry for it, "?" falls through and is parsed like any
      // other text.
      if (this.params != null && CommonUtils.equalsNullSafe(text, "?") && alias == null) {
        Integer paramNumber = this.nextParamIndex();
        if (paramNumber != null) {
          Object paramValue = this.params.get(paramNumber);
          // Example: the second placeholder read becomes column Prm2 holding params.get(2), marked
          // as a constant value.
          String column = "Prm" + paramNumber;
          columnExpression.setProcessColumnName(column);
          ColumnMeta columnMeta = new ColumnMeta(column, paramValue);
          columnExpression.setProcessColumnMetadata(columnMeta);
          columnExpression.setProcessValue(columnMeta.getValue());
          columnExpression.setProcessValueConstant(true);
          return columnExpression;
        }
      }

      TokenList arithmeticTokens = SqlFunctions.tokenizeArithmetic(text);
      int tokenCount = arithmeticTokens.size();
      if (tokenCount <= 0) {
        return null;
      } else {
        ArrayList addTerms = null;
        ColumnExpression addTerm = null;
        ArrayList multiplyTerms = null;
        ColumnExpression multiplyTerm = null;

        // split into additive terms, and into factors while no + or - was seen
        for (int index = 0; tokenCount >= 2 && index <= tokenCount; ++index) {
          String token;
          if (index < tokenCount) {
            token = arithmeticTokens.getToken(index);
            if (" \t\n\r\f".contains(token)) {
              continue;
            }

            if (addTerm == null) {
              // The first real token opens the term with sign '+' (43) or '-' (45). A leading
              // minus is consumed as that sign, so "-a" gives one term with sign '-' and content
              // a.
              int sign = 43;
              boolean negative = SqlFunctions.isMinus(token);
              if (negative) {
                sign = 45;
              }

              addTerm = new ColumnExpression((byte) sign);
              multiplyTerm = new ColumnExpression((byte) sign);
              if (negative) {
                continue;
              }
            }
          } else if (addTerms != null) {
            // pseudo operator that flushes the last term
            token = "+";
          } else {
            // With no additive term stored yet, the sentinel flushes the last factor instead.
            token = "*";
          }

          if (SqlFunctions.isAddOrSub(token)) {
            // Empty terms are not stored. For example, "+a" opens an empty term on the leading
            // '+', which is then discarded.
            if (CommonUtils.hasLength(addTerm.getContent())) {
              if (addTerms == null) {
                addTerms = new ArrayList();
              }

              addTerms.add(addTerm);
            }

            if (index < tokenCount) {
              byte operator = (byte) token.charAt(0);
              addTerm = new ColumnExpression(operator);
            }
          } else if (addTerms == null && SqlFunctions.isMultiplyOrDivide(token)) {
            if (CommonUtils.hasLength(multiplyTerm.getContent())) {
              if (multiplyTerms == null) {
                multiplyTerms = new ArrayList();
              }

              multiplyTerms.add(multiplyTerm);
            }

            if (index < tokenCount) {
              // The operator also goes into the additive term's text, so that term keeps the whole
              // product. For example, in "a * b + c" it keeps a*b for the next depth to split
              // again.
              addTerm.appendContent(token);
              byte operator = (byte) token.charAt(0);
              multiplyTerm = new ColumnExpression(operator);
            }
          } else {
            addTerm.appendContent(token);
            if (addTerms == null) {
              multiplyTerm.appendContent(token);
            }
          }
        }

        // Trace of "a * b + c": the factors [+a, *b] are collected, then "+" stores the additive
        // term a*b, and the sentinel stores c. addTerms then has two entries and replaces the
        // factors. For "a * b" alone, addTerms stays null and the two factors are used.
        int addCount = addTerms == null ? 0 : addTerms.size();
        if (addCount < 2) {
          addTerms = null;
        }

        // additive terms take precedence over factors
        int multiplyCount = addTerms == null && multiplyTerms != null ? multiplyTerms.size() : 0;
        if (multiplyCount < 2) {
          // Falls back to the additive list, which was set to null above unless it has at least
          // two terms. multiplyTerms is then null only when neither split produced two parts,
          // which selects the single-term path.
          multiplyTerms = addTerms;
        }

        if (multiplyTerms != null) {
          columnExpression.setSubColumns(multiplyTerms);

          for (int i = 0; i < multiplyTerms.size(); ++i) {
            ColumnExpression expression = (ColumnExpression) multiplyTerms.get(i);
            // The text of each term is parsed as a nested item at depth + 1, so no alias is looked
            // for, and the result is copied into the term.
            expression.copyFrom(
                this.parseColumnItem(clauseName, expression.getContent(), depth + 1),
                false);
          }

          return columnExpression;
        } else {
          // The single remaining term holds the item's text. When more than one arithmetic token
          // was seen, that text is re-split into words so a function call can be recognized.
          columnExpression.copyFrom(addTerm);
          if (tokenCount != 1) {
            arithmeticTokens = SqlFunctions.tokenizeWords(columnExpression.getContent());
            tokenCount = arithmeticTokens.size();
          }

          String firstToken = arithmeticTokens.first();
          String func = null;
          String funcArg = null;
          // Two words: a known function name followed by a parenthesized group, such as "sum (x)".
          if (tokenCount == 2) {
            if (SqlFunctions.isFunction(firstToken)) {
              funcArg = arithmeticTokens.last();
              if (SqlFunctions.isParenthesized(funcArg)) {
                func = firstToken;
              }
            }
          } else if (tokenCount == 1) {
            // One word such as "sum(x)": at least three characters must come before "(", and that
            // prefix must be a known function name.
            int parenIndex = firstToken.indexOf("(");
            if (parenIndex >= 3) {
              String name = firstToken.substring(0, parenIndex);
              if (SqlFunctions.isFunction(name)) {
                funcArg = firstToken.substring(parenIndex);
                if (SqlFunctions.isParenthesized(funcArg)) {
                  func = name;
                }
              }
            }
          }

          if (CommonUtils.hasLength(func)) {
            columnExpression.setFuncName(func);
            // The arguments are split on commas and parsed at the same depth, not at depth + 1.
            columnExpression.setSubColumns(
                this.parseColumns(clauseName, SqlFunctions.stripParentheses(funcArg), depth));
          }

          return columnExpression;
        }
      }
    }
  }

  private String normalizeSql(String sql) {
    int originalLength = CommonUtils.lengthOf(sql);
    sql = this.stripBlockCommentsOutsideQuotes(sql, 0);
    sql = this.stripLineCommentsOutsideQuotes(sql, 0);
    int endIndex = CommonUtils.lengthOf(sql);
    if (originalLength != endIndex) {
      sql = CommonUtils.trimText(sql);
      endIndex = CommonUtils.lengthOf(sql);
    }

    if (endIndex == 0) {
      return sql;
    } else {
      sql = sql.endsWith(";") ? CommonUtils.withoutLastChar(sql) : sql;
      return CommonUtils.trimText(sql);
    }
  }

  // Rewrites "a CROSS JOIN b" items of the FROM clause as "a,b".
  private String extractColumnNames(String text) {
    TokenList items = SqlFunctions.tokenize(text, ",", false);
    int joinCount = items.size();
    String result = null;

    for (int startIndex = 0; startIndex < joinCount; ++startIndex) {
      TokenList tokens = SqlFunctions.tokenize(items.getToken(startIndex), " ", false);
      int argumentCount = tokens.size();
      String columnName = null;
      String leftTableName = null;
      boolean isJoin = false;
      boolean isCross = false;

      // Up to two words before CROSS (table and alias) form the left side, CROSS must be followed
      // by JOIN, and every word after JOIN forms the right side. Any other shape leaves the item
      // unchanged. Example: "a x CROSS JOIN b" becomes "a x,b".
      for (int index = 0; index < argumentCount; ++index) {
        String token = tokens.getToken(index);
        if (isJoin) {
          columnName = CommonUtils.concat3(columnName, " ", token);
        } else if (isCross) {
          if (!SqlFunctions.isJoin(token)) {
            break;
          }

          isJoin = true;
        } else if (SqlFunctions.isCross(token)) {
          isCross = true;
        } else {
          // A third plain word before CROSS stops the scan, so the item is kept as written.
          if (index >= 2) {
            break;
          }

          leftTableName = CommonUtils.concat3(leftTableName, " ", token);
        }
      }

      if (leftTableName != null && columnName != null) {
        result = CommonUtils.concat3(result, ",", leftTableName + "," + columnName);
      } else {
        result = CommonUtils.concat3(result, ",", items.getToken(startIndex));
      }
    }

    return result;
  }

  // Rewrites "a INNER JOIN b ON cond" items as "a,b" and collects the ON conditions.
  private HashMap splitFromWhere(String text) {
    TokenList items = SqlFunctions.tokenize(text, ",", false);
    int argumentCount = items.size();
    String fromNew = null;
    String whereStart = null;

    for (int tableIndex = 0; tableIndex < argumentCount; ++tableIndex) {
      String tableItem = items.getToken(tableIndex);
      TokenList tokens = SqlFunctions.tokenize(tableItem, " ", false);
      int tokenCount = tokens.size();
      String leftTable = null;
      String rightTable = null;
      String onClause = null;
      boolean innerFound = false;
      boolean joinFound = false;
      boolean onFound = false;

      // Same scan as the CROSS case: up to two words on the left, then INNER and JOIN, then words
      // up to ON as the right side, and everything after ON as the condition. Example: "a INNER
      // JOIN b ON a.id = b.id" yields "a,b" and the condition "a.id = b.id".
      for (int i = 0; i < tokenCount; ++i) {
        String fromItem = tokens.getToken(i);
        if (onFound) {
          onClause = CommonUtils.concat3(onClause, " ", fromItem);
        } else if (joinFound) {
          if (SqlFunctions.isOn(fromItem)) {
            onFound = true;
          } else {
            rightTable = CommonUtils.concat3(rightTable, " ", fromItem);
          }
        } else if (innerFound) {
          if (!SqlFunctions.isJoin(fromItem)) {
            break;
          }

          joinFound = true;
        } else if (SqlFunctions.isInner(fromItem)) {
          innerFound = true;
        } else {
          if (i >= 2) {
            break;
          }

          leftTable = CommonUtils.concat3(leftTable, " ", fromItem);
        }
      }

      // An item without an ON part, or without tables on both sides, is kept as written.
      if (onClause != null && leftTable != null && rightTable != null) {
        fromNew = CommonUtils.concat3(fromNew, ",", leftTable + "," + rightTable);
        // When several items are joins, their ON conditions are chained with " and ".
        whereStart = CommonUtils.concat3(whereStart, " and ", onClause);
      } else {
        fromNew = CommonUtils.concat3(fromNew, ",", tableItem);
      }
    }

    HashMap result = new HashMap();
    result.put(FROM_NEW_KEY, fromNew);
    result.put(WHERE_START_KEY, whereStart);
    return result;
  }

  /**
   * Splits the FROM text on commas. An item with no words adds a null entry, and an item with more
   * than three words makes parseFromTable throw.
   */
  private ArrayList parseFromTables(String fromClause) throws SQLException {
    fromClause = CommonUtils.trimText(fromClause);
    TokenList tableParts = SqlFunctions.tokenize(fromClause, ",", false);
    int tableCount = tableParts.size();
    if (tableCount <= 0) {
      return null;
    } else {
      ArrayList result = new ArrayList();

      for (int i = 0; i < tableCount; ++i) {
        String tableText = tableParts.getToken(i);
        String trimmedTable = CommonUtils.trimText(tableText);
        QualifiedName name = parseFromTable(trimmedTable);
        result.add(name);
      }

      return result;
    }
  }

  /**
   * Returns the next 1-based key, or null when no parameters are set or the map lacks that key.
   * Whenever parameters are set, the counter advances on every call.
   */
  private Integer nextParamIndex() {
    if (this.params == null) {
      return null;
    } else {
      Integer nextIndex = ++this.paramIndex;
      return this.params.containsKey(nextIndex) ? nextIndex : null;
    }
  }

  /**
   * Accepts "name", "name alias" or "name AS alias". A three-word item whose middle word is not AS
   * throws.
   */
  private QualifiedName parseFromTable(String tableClause) throws SQLException {
    TokenList tokens = SqlFunctions.tokenizeWords(tableClause);
    int tokenCount = tokens.size();
    String aliasName = null;
    if (tokenCount <= 0) {
      return null;
    } else if (tokenCount > 3) {
      throw new SQLException("Sql from afterwards <" + tableClause + "> expression invalid!");
    } else {
      QualifiedName tableName = new QualifiedName(tableClause);
      String name = tokens.first();
      tableName.setName(name);
      if (tokenCount >= 2) {
        aliasName = tokens.getToken(1);
        if (tokenCount >= 3) {
          if (!SqlFunctions.isAs(aliasName)) {
            throw new SQLException("from <" + name + "> afterwards expression invalid!");
          }

          aliasName = tokens.getToken(2);
        }
      }

      tableName.setAlias(aliasName);
      return tableName;
    }
  }

  /**
   * Splits one comparison into left text, operator and right text, then parses both sides as
   * column items. Tokens before the first operator build the left side, operator pieces build the
   * condition, and every later token goes to the right side.
   */
  private Condition parseComparison(String whereClause) throws SQLException {
    TokenList tokens = SqlFunctions.tokenizeComparison(whereClause);
    int tokenCount = tokens.size();
    if (tokenCount <= 0) {
      return null;
    } else {
      Condition condition = new Condition();

      for (int i = 0; i < tokenCount; ++i) {
        String token = tokens.getToken(i);
        if (!" \t\n\r\f".contains(token)) {
          // NOT replaces any operator text with "NOT ", so a following LIKE yields "NOT LIKE".
          if (SqlFunctions.isNot(token)) {
            token = token + " ";
          } else if ("=<>!".contains(token) || SqlFunctions.isLike(token)
              || SqlFunctions.isIs(token)) {
            // Operator pieces append to the operator text collected so far, so "<" followed by "="
            // becomes "<=" when the tokenizer returns them separately.
            String precedingText = condition.getCondition();
            if (SqlFunctions.isIs(token)) {
              // IS NULL becomes "=", IS NOT NULL becomes "<>"
              int checkIndex = i + 2;
              // NOT and NULL are looked for two and four tokens ahead. i advances only to just
              // before NULL, so the next loop step reads NULL as the right side; "x IS NOT NULL"
              // thus becomes the comparison x <> NULL.
              if (SqlFunctions.isNull(tokens.getToken(checkIndex))) {
                token = "=";
                ++i;
              } else if (SqlFunctions.isNot(tokens.getToken(checkIndex))
                  && SqlFunctions.isNull(tokens.getToken(i + 4))) {
                token = "<>";
                i += 3;
              }
            }

            if (precedingText != null) {
              token = precedingText + token;
            }
          } else if (CommonUtils.isNullOrEmpty(condition.getCondition())) {
            String precedingText = condition.getLeftStatement();
            if (precedingText != null) {
              token = precedingText + token;
            }

            condition.setLeftStatement(token);
            continue;
          } else {
            String precedingText = condition.getRightStatement();
            if (precedingText != null) {
              token = precedingText + token;
            }

            condition.setRightStatement(token);
            continue;
          }

          condition.setCondition(token);
        }
      }

      String leftText = condition.getLeftStatement();
      String rightText = condition.getRightStatement();
      // Whitespace tokens were skipped and the remaining tokens concatenated directly, so neither
      // side's text gets spaces inserted between its tokens.
      condition.setLeftColumnClause(this.parseColumnItem("WHERE", leftText, 0));
      condition.setRightColumnClause(this.parseColumnItem("WHERE", rightText, 0));
      return condition;
    }
  }

  /**
   * Splits a comma list and parses each item with parseColumnItem. expressionText names the
   * clause, appears in error text, and turns on ORDER handling. For ORDER, an ASC or DESC taken as
   * an alias sets the process flag to true or false and clears the alias, so "x DESC" becomes
   * column x with flag false.
   */
  public ArrayList parseColumns(String expressionText, String text, int depth)
      throws SQLException {
    text = CommonUtils.trimText(text);
    if (CommonUtils.isNullOrEmpty(text)) {
      return null;
    } else {
      TokenList tokens = SqlFunctions.tokenize(text, ",", false);
      int itemCount = tokens.size();
      if (itemCount <= 0) {
        return null;
      } else {
        ArrayList columns = new ArrayList();

        for (int i = 0; i < itemCount; ++i) {
          String columnText = tokens.getToken(i);
          String trimmedText = CommonUtils.trimText(columnText);
          ColumnExpression column =
              this.parseColumnItem(expressionText, trimmedText, depth);
          if (SqlFunctions.isOrder(expressionText)) {
            String alias = column.getAlias();
            if (SqlFunctions.isAsc(alias)) {
              column.setProcessFlag(true);
              column.setAlias(null);
            } else if (SqlFunctions.isDesc(alias)) {
              column.setProcessFlag(false);
              column.setAlias(null);
            }
          }

          columns.add(column);
        }

        return columns;
      }
    }
  }

  /**
   * Returns null for an index out of range, or before a FROM clause has been parsed, because any
   * exception is swallowed.
   */
  public QualifiedName getFromTable(int index) {
    try {
      return (QualifiedName) this.fromTables.get(index);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Requires setSql first, and setParams first if "?" values are used. Every non-whitespace token
   * goes into the builder of the most recently opened clause while clause order is enforced. Empty
   * clauses are then rejected, joins are rewritten, and FROM, SELECT, WHERE, GROUP BY and ORDER BY
   * are parsed in that order into the fields.
   */
  public void parse() throws SQLException {
    boolean isDebug = CommonUtils.isDetailLevel();
    if (isDebug) {
      CommonUtils.printLine("parseSelect-sql:" + CommonUtils.LINE_SEPARATOR + this.sql);
    }

    TokenList tokens = SqlFunctions.tokenizeExpression(this.sql);
    String firstToken = tokens.first();
    // The first token must be SELECT. The loop then opens the SELECT clause on that token, and any
    // later SELECT throws as a duplicate.
    if (!SqlFunctions.isSelect(firstToken)) {
      throw new SQLException(
          CommonUtils.formatTemplate("The.sql.starts.with.token.is.not.supported",
              "<" + firstToken + ">"));
    }

    int tokenCount = tokens.size();
    int crossIndex = -1;
    int innerIndex = -1;
    StringBuilder selectBuilder = null;
    StringBuilder fromBuilder = null;
    StringBuilder whereBuilder = null;
    StringBuilder groupBuilder = null;
    StringBuilder orderBuilder = null;

    for (int i = 0; i < tokenCount; ++i) {
      String token = tokens.getToken(i);
      if (!" \t\n\r\f".contains(token)) {
        if (SqlFunctions.isSelect(token)) {
          if (selectBuilder != null) {
            throw new SQLException("<" + token + "> expression used too much!");
          }

          selectBuilder = new StringBuilder();
        } else if (SqlFunctions.isFrom(token)) {
          if (selectBuilder == null) {
            throw new SQLException("<" + token + "> expression previous <SELECT> unknown!");
          }

          if (fromBuilder != null) {
            throw new SQLException("<" + token + "> expression used too much!");
          }

          fromBuilder = new StringBuilder();
        } else if (SqlFunctions.isWhere(token)) {
          if (fromBuilder == null) {
            throw new SQLException("<" + token + "> expression previous <FROM> unknown!");
          }

          if (groupBuilder != null) {
            throw new SQLException("<" + token + "> expression previous <GROUP BY> invalid!");
          }

          if (orderBuilder != null) {
            throw new SQLException("<" + token + "> expression previous <ORDER BY> invalid!");
          }

          if (whereBuilder != null) {
            throw new SQLException("<" + token + "> expression used too much!");
          }

          whereBuilder = new StringBuilder();
        } else {
          boolean isGroup = SqlFunctions.isGroup(token);
          boolean isOrder = SqlFunctions.isOrder(token);
          // GROUP or ORDER counts as a keyword only when the next non-whitespace token is BY;
          // otherwise it is appended as ordinary text to the current clause.
          if (isGroup || isOrder) {
            // find the next non-whitespace token, expected to be BY
            short nextIndex = 1;
            String nextToken = null;

            while (nextIndex <= 32767) {
              nextToken = tokens.getToken(i + nextIndex);
              if (nextToken == null || " \t\n\r\f".indexOf(nextToken) < 0) {
                break;
              }

              ++nextIndex;
            }

            if (SqlFunctions.isBy(nextToken)) {
              // GROUP BY needs FROM before it and must come before ORDER BY.
              if (isGroup) {
                if (fromBuilder == null) {
                  throw new SQLException("<" + token + "> expression previous <FROM> unknown!");
                }

                if (orderBuilder != null) {
                  throw new SQLException(
                      "<" + token + "> expression previous <ORDER BY> invalid!");
                }

                if (groupBuilder != null) {
                  throw new SQLException("<" + token + "> expression used too much!");
                }

                groupBuilder = new StringBuilder();
              } else {
                if (fromBuilder == null) {
                  throw new SQLException("<" + token + "> expression previous <FROM> unknown!");
                }

                if (orderBuilder != null) {
                  throw new SQLException("<" + token + "> expression used too much!");
                }

                orderBuilder = new StringBuilder();
              }

              // Moves i onto BY so the loop's increment passes it and BY never enters the new
              // clause.
              i += nextIndex;
              continue;
            }
          }

          // Later clauses are checked first, so each token lands in the clause opened most
          // recently. The keyword tokens themselves are never appended.
          if (orderBuilder != null) {
            SqlFunctions.appendToken(orderBuilder, token);
          } else if (groupBuilder != null) {
            SqlFunctions.appendToken(groupBuilder, token);
          } else if (whereBuilder != null) {
            SqlFunctions.appendToken(whereBuilder, token);
          } else if (fromBuilder != null) {
            // Only the first CROSS and the first INNER position are recorded, and they serve only
            // as flags that the join rewrites below are needed.
            if (SqlFunctions.isCross(token) && crossIndex < 0) {
              crossIndex = i;
            } else if (SqlFunctions.isInner(token) && innerIndex < 0) {
              innerIndex = i;
            }

            SqlFunctions.appendToken(fromBuilder, token);
          } else if (selectBuilder != null) {
            SqlFunctions.appendToken(selectBuilder, token);
          }
        }
      }
    }

    // SELECT and FROM are required and must have content. WHERE, GROUP BY and ORDER BY are
    // optional but may not be empty when present.
    if (selectBuilder == null) {
      throw new SQLException(
          CommonUtils.resourceText("screen.Sql.clause.invalid") + " <SELECT> "
              + CommonUtils.resourceText("screen.missing"));
    }

    String selectClause = selectBuilder.toString();
    if (CommonUtils.isNullOrEmpty(selectClause)) {
      throw new SQLException(CommonUtils.resourceText("screen.Sql.clause.invalid") + " <SELECT> "
          + CommonUtils.resourceText("screen.set.is.unknown"));
    }

    if (fromBuilder == null) {
      throw new SQLException(
          CommonUtils.resourceText("screen.Sql.clause.invalid") + " <FROM> "
              + CommonUtils.resourceText("screen.missing"));
    }

    String fromClause = fromBuilder.toString();
    if (CommonUtils.isNullOrEmpty(fromClause)) {
      throw new SQLException(CommonUtils.resourceText("screen.Sql.clause.invalid") + " <FROM> "
          + CommonUtils.resourceText("screen.set.is.unknown"));
    }

    String whereClause;
    if (whereBuilder != null) {
      whereClause = whereBuilder.toString();
      if (CommonUtils.isNullOrEmpty(whereClause)) {
        throw new SQLException(CommonUtils.resourceText("screen.Sql.clause.invalid") + " <WHERE> "
            + CommonUtils.resourceText("screen.set.is.unknown"));
      }
    } else {
      whereClause = null;
    }

    String groupClause;
    if (groupBuilder != null) {
      groupClause = groupBuilder.toString();
      if (CommonUtils.isNullOrEmpty(groupClause)) {
        throw new SQLException(
            CommonUtils.resourceText("screen.Sql.clause.invalid") + " <GROUP BY> "
                + CommonUtils.resourceText("screen.set.is.unknown"));
      }
    } else {
      groupClause = null;
    }

    String orderClause;
    if (orderBuilder != null) {
      orderClause = orderBuilder.toString();
      if (CommonUtils.isNullOrEmpty(orderClause)) {
        throw new SQLException(
            CommonUtils.resourceText("screen.Sql.clause.invalid") + " <ORDER BY> "
                + CommonUtils.resourceText("screen.set.is.unknown"));
      }
    } else {
      orderClause = null;
    }

    // CROSS JOIN is rewritten first, so the INNER JOIN scan sees the comma list this step
    // produces.
    if (crossIndex >= 0) {
      fromClause = this.extractColumnNames(fromClause);
    }

    if (innerIndex >= 0) {
      HashMap splitResult = this.splitFromWhere(fromClause);
      String joinedFrom;
      if (splitResult == null) {
        joinedFrom = null;
      } else {
        joinedFrom = (String) splitResult.get(FROM_NEW_KEY);
      }

      if (CommonUtils.hasLength(joinedFrom)) {
        String joinedWhere = (String) splitResult.get(WHERE_START_KEY);
        if (CommonUtils.hasLength(joinedWhere)) {
          // The ON conditions come first and the original WHERE is wrapped in parentheses. For
          // example, ON a.id = b.id with WHERE x = 1 gives "a.id = b.id and (x = 1)".
          whereClause = whereClause != null ? joinedWhere + " and (" + whereClause + ")" : joinedWhere;
        }

        fromClause = joinedFrom;
      }
    }

    this.fromTables = this.parseFromTables(fromClause);
    if (isDebug) {
      CommonUtils.printLine("listFromTable:" + this.fromTables);
    }

    // SELECT items are parsed before WHERE, GROUP BY and ORDER BY, so "?" items are numbered in
    // that order. Within WHERE, conditions moved from ON come before the original text.
    this.selectColumns = this.parseColumns("SELECT", selectClause, 0);
    if (isDebug) {
      CommonUtils.printLine("listSelectColumn:" + this.selectColumns);
    }

    if (whereClause != null) {
      this.condition = this.parseCondition(whereClause);
      if (isDebug) {
        CommonUtils.printLine("objWhereClauseSet:" + this.condition);
      }
    }

    if (groupClause != null) {
      this.groupBy = this.parseColumns("GROUP", groupClause, 0);
      if (isDebug) {
        CommonUtils.printLine("listGroupByColumn:" + this.groupBy);
      }
    }

    if (orderClause != null) {
      this.orderBy = this.parseColumns("ORDER", orderClause, 0);
      if (isDebug) {
        CommonUtils.printLine("listOrderByColumn:" + this.orderBy);
      }
    }
  }

  /**
   * parse overwrites this only when the statement has a WHERE clause, and setSql clears it.
   */
  public void setCondition(Object condition) {
    this.condition = condition;
  }

  /**
   * Normalizes the text and clears every parsed result. The parameter map and placeholder counter
   * are left unchanged.
   */
  public void setSql(String sql) {
    this.sql = this.normalizeSql(sql);
    this.selectColumns = null;
    this.fromTables = null;
    this.condition = null;
    this.groupBy = null;
    this.orderBy = null;
  }

  /**
   * Also restarts placeholder numbering so the next "?" reads key 1. Passing null turns
   * placeholder handling off.
   */
  public void setParams(HashMap params) {
    this.params = params;
    this.paramIndex = 0;
  }

  /**
   * Turns a parenthesized comma list into ColumnMeta entries and returns null when the list is
   * empty. A name longer than 20 characters, or one repeated ignoring case, throws. Each new name
   * is compared with every earlier one.
   */
  public List parseNamedColumns(String text) throws SQLException {
    TokenList statements =
        SqlFunctions.tokenize(SqlFunctions.stripParentheses(text), ",", false);
    int expressionCount = statements.size();
    if (expressionCount <= 0) {
      return null;
    } else {
      List metadataList = new ArrayList();
      for (int i = 0; i < expressionCount; ++i) {
        String token = statements.getToken(i);
        token = CommonUtils.trimText(token);
        ColumnMeta metadata = new ColumnMeta(token);
        String columnName = metadata.getName();
        if (CommonUtils.lengthOf(columnName) > 20) {
          throw new SQLException("Column: " + columnName + " name size is too big! Maximum size is 20");
        }

        int addedCount = metadataList.size();
        for (int j = 0; j < addedCount; ++j) {
          ColumnMeta addedMetadata = (ColumnMeta) metadataList.get(j);
          if (CommonUtils.equalsIgnoreCaseNullSafe(addedMetadata.getName(), columnName)) {
            throw new SQLException(CommonUtils.quoteSingle(columnName)
                + " named column can not be defined more than one!");
          }
        }

        metadataList.add(metadata);
      }

      return metadataList;
    }
  }

  /**
   * Cast to short; returns zero before a FROM clause has been parsed.
   */
  public short getTableCount() {
    return this.fromTables == null ? 0 : (short) this.fromTables.size();
  }

  /**
   * Builds the condition tree: the clause is split on OR, and on AND only while no OR has been
   * seen. Two or more parts become a CheckTypeList of recursively parsed parts, and a single part
   * is parsed as one comparison. Example: "a = 1 and b = 2 or c = 3" gives OR[AND[a = 1, b = 2], c
   * = 3], so AND binds tighter.
   */
  public Object parseCondition(String whereClause) throws SQLException {
    TokenList expansions =
        SqlFunctions.tokenizeWords(SqlFunctions.stripParentheses(whereClause));
    int expressionCount = expansions.size();
    if (expressionCount <= 0) {
      return null;
    } else {
      String expressionPart;
      ArrayList checkTypeList = null;
      ArrayList orExpressions = null;
      ArrayList andExpressions = null;
      int startIndex = 0;
      int andStart = 0;

      // the index past the end acts as a closing OR / AND that flushes the last part
      for (int checkTypeListIndex = 0; checkTypeListIndex <= expressionCount; ++checkTypeListIndex) {
        if (checkTypeListIndex < expressionCount) {
          expressionPart = expansions.getToken(checkTypeListIndex);
        } else if (orExpressions == null) {
          expressionPart = "AND";
        } else {
          expressionPart = "OR";
        }

        if (SqlFunctions.isOr(expressionPart)) {
          // OR parts use their own start cursor, so any AND words inside an OR part stay in its
          // text for the recursive call.
          expressionPart = expansions.joinTokens(startIndex, checkTypeListIndex - 1);
          if (CommonUtils.hasLength(expressionPart)) {
            if (orExpressions == null) {
              orExpressions = new ArrayList();
            }

            orExpressions.add(expressionPart);
          }

          startIndex = checkTypeListIndex + 1;
        } else if (orExpressions == null && SqlFunctions.isAnd(expressionPart)) {
          expressionPart = expansions.joinTokens(andStart, checkTypeListIndex - 1);
          if (CommonUtils.hasLength(expressionPart)) {
            if (andExpressions == null) {
              andExpressions = new ArrayList();
            }

            andExpressions.add(expressionPart);
          }

          andStart = checkTypeListIndex + 1;
        }
      }

      int orCount = orExpressions == null ? 0 : orExpressions.size();
      CheckTypeList checkType;
      if (orCount >= 2) {
        checkType = new CheckTypeList("OR");
        checkTypeList = orExpressions;
      } else {
        checkType = null;
      }

      int conditionCount = andExpressions == null ? 0 : andExpressions.size();
      if (checkTypeList == null && conditionCount >= 2) {
        checkType = new CheckTypeList("AND");
        checkTypeList = andExpressions;
      }

      if (checkTypeList != null && checkType != null) {
        for (int i = 0; i < checkTypeList.size(); ++i) {
          expressionPart = (String) checkTypeList.get(i);
          Object condition = this.parseCondition(expressionPart);
          checkType.addValue(condition);
        }

        return checkType;
      } else {
        // With no list, the single AND part (the whole clause, flushed by the sentinel) is the
        // comparison.
        expressionPart = (String) andExpressions.get(0);
        return this.parseComparison(expressionPart);
      }
    }
  }

  public ArrayList getSelectColumns() {
    return this.selectColumns;
  }
  public Object getCondition() {
    return this.condition;
  }

  /**
   * Splits a comma list of assignments and parses each as a comparison. For example, "a = 1, b =
   * 2" yields two Conditions, each with a left side, "=" and a right side.
   */
  public ArrayList parseSetList(String text) throws SQLException {
    text = CommonUtils.trimText(text);
    if (CommonUtils.isNullOrEmpty(text)) {
      return null;
    } else {
      TokenList arguments = SqlFunctions.tokenize(text, ",", false);
      int tokens = arguments.size();
      if (tokens <= 0) {
        return null;
      } else {
        ArrayList setList = new ArrayList();

        for (int i = 0; i < tokens; ++i) {
          String element = arguments.getToken(i);
          String elementTrim = CommonUtils.trimText(element);
          Condition condition = this.parseComparison(elementTrim);
          setList.add(condition);
        }

        return setList;
      }
    }
  }

  public ArrayList getGroupBy() {
    return this.groupBy;
  }

  /**
   * Counts FROM entries whose name matches ignoring case and returns true only when at least two
   * match. Aliases are not compared.
   */
  public boolean hasDuplicateTable(String tableName) {
    short tableCount = this.getTableCount();
    if (tableCount <= 1) {
      return false;
    } else {
      int matchCount = 0;

      for (int i = 0; i < tableCount; ++i) {
        QualifiedName fromTable = this.getFromTable(i);
        if (fromTable != null
            && CommonUtils.equalsIgnoreCaseNullSafe(fromTable.getName(), tableName)) {
          ++matchCount;
        }
      }

      return matchCount >= 2;
    }
  }

  public ArrayList getOrderBy() {
    return this.orderBy;
  }

  public String getSql() {
    return this.sql;
  }

  public Statement getStatement() {
    return this.statement;
  }

  public Connection getConnection() throws SQLException {
    // Returns null when the parser was built without a statement.
    return this.statement == null ? null : this.statement.getConnection();
  }
}
