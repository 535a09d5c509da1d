/*
 * Describes one index: its name, the column or expression it covers, unique and primary flags, an
 * order number and an untyped data slot. The flags are nullable Booleans, read raw through
 * getUnique and getPrimary or as plain booleans through isUnique and isPrimary, which treat null
 * as false.
 */
package app.db;

public class IndexInfo {
    private String indexName;
    private String colName;
    private Boolean unique;
    private Boolean primary;
    private String expression;
    /**
     * Null until setOrder is called; neither constructor sets it.
     */
    private Integer order;
    /**
     * Untyped slot that this class only stores and returns.
     */
    private Object data;

    /**
     * Constructor for index expression
     */
    public IndexInfo(String indexName, Boolean unique, String expression) {
        // Expression index: the column and the primary flag are left null, and the expression is
        // set after the chained constructor has cleared it.
        this(indexName, null, unique, null);
        this.expression = expression;
    }

    public IndexInfo(String indexName, String colName, Boolean unique, Boolean primary) {
        this.indexName = indexName;
        this.colName = colName;
        this.unique = unique;
        this.primary = primary;
        this.expression = null;
        this.order = null;
        this.data = null;
    }

    /**
     * @return the order
     */
    public Integer getOrder() {
        return order;
    }

    /**
     * @param primary the primary to set
     */
    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * @param colName the colName to set
     */
    public void setColName(String colName) {
        this.colName = colName;
    }

    public Object getData() {
        return data;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * @return the colName
     */
    public String getColName() {
        return colName;
    }

    public String getExpression() {
        return expression;
    }

    public String getIndexName() {
        return indexName;
    }

    public Boolean getUnique() {
        return unique;
    }

    public boolean isPrimary() {
        return (primary != null && primary == true);
    }

    public boolean isUnique() {
        return (unique != null && unique == true);
    }

    @Override
    public String toString() {
        // Only the name, unique flag and column appear; primary, expression, order and data are
        // left out.
        return "IndexName:" + indexName + ", Unique:" + unique + ", ColName:" + colName;
    }
}
