/*
 * Carries a timestamp as epoch milliseconds only, so nanoseconds beyond the millisecond are lost,
 * and getTimeMsn builds a new Timestamp on every call.
 */
package midavia.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A Timestamp parameter of a prepared statement as sent to the database server, which turns it
 * back into a Timestamp (getTimeMsn) before binding it.
 */
public class TimeMsnDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long millis;

    public TimeMsnDTO(long millis) {
        this.millis = millis;
    }

    public Timestamp getTimeMsn() {
        return new Timestamp(millis);
    }
}
