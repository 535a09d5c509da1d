/*
 * Formats each java.util.logging record as one line of date, mapped level and message, followed by
 * the stack trace of any attached throwable. SqlLogger selects it for handlers whose formatter
 * name contains LogFormatter.
 */
package midavia.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * SSQL java.util.logging log formatter.
 *
 * <p>Tarih/saat: {@link CommonUtils#formatIsoDateTime(Date)}.
 */
public final class LogRecordFormatter extends Formatter {

    // ========== PUBLIC API ==========

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();

        Date recordDate = new Date(record.getMillis());
        builder.append(CommonUtils.formatIsoDateTime(recordDate))
                .append(" ");

        // SEVERE, WARNING and FINE become ERROR, WARN and DEBUG, and FINER and FINEST also become
        // DEBUG through the prefix test. CONFIG and custom levels keep their own names.
        String levelName = record.getLevel().getName();
        String mappedLevelName = levelName;
        if (CommonUtils.equalsNullSafe(levelName, "INFO")) {
            mappedLevelName = "INFO";
        } else if (CommonUtils.equalsNullSafe(levelName, "SEVERE")) {
            mappedLevelName = "ERROR";
        } else if (CommonUtils.equalsNullSafe(levelName, "WARNING")) {
            mappedLevelName = "WARN";
        } else if (levelName.startsWith("FINE")) {
            mappedLevelName = "DEBUG";
        }

        builder.append(CommonUtils.padLeft(mappedLevelName, 5)).append(" ");
        // getMessage returns the raw text, so {0}-style parameters are not substituted here.
        builder.append(record.getMessage());

        builder.append(CommonUtils.LINE_SEPARATOR);

        Throwable throwable = record.getThrown();
        if (throwable != null) {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                printWriter.close();
                builder.append(stringWriter.toString());
            } catch (Exception ignored) {
            }
        }

        return builder.toString();
    }
}
