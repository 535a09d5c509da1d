/*
 * A TableTemp whose only constructor hands the DML operation code to TableTemp.
 */
package midavia.column;

/**
 * The long-data rows (LongDataRow) touched by one DML operation on a LongDataFile.
 */
public class LongDataTemp extends TableTemp {

    public LongDataTemp(byte dmlOperation) {
        super(dmlOperation);
    }
}
