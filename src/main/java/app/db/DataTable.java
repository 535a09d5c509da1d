/*
 * Plain holder of a table name, its column definitions and its rows, each row an Object array. The
 * getters hand out the stored lists themselves, so changes made through them show in the table.
 */
package app.db;

import java.util.ArrayList;

public class DataTable {

    private String name;
    private ArrayList<FieldDefinition> columns;
    private ArrayList<Object[]> rows;

    public DataTable(String name) {
        // Chains to the two-list constructor with nulls, so columns and rows stay null until they
        // are set.
        this(null, null);
        this.name = name;
    }

    public DataTable(ArrayList<FieldDefinition> columns, ArrayList<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
        this.name = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColumns(ArrayList<FieldDefinition> columns) {
        this.columns = columns;
    }

    public ArrayList<FieldDefinition> getColumns() {
        return columns;
    }

    public void setRows(ArrayList<Object[]> rows) {
        this.rows = rows;
    }

    public ArrayList<Object[]> getRows() {
        return rows;
    }
}
