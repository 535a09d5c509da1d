/*
 * Sends tagged messages to the Android log and keeps a bounded copy of recent formatted lines in
 * memory, which flushLogBuffer can show in a dialog. Every message passes through formatMessage,
 * which numbers it, prefixes the sender and any non-main thread, and trims the buffer, all under
 * the class lock.
 */
package midavia.rfnutil;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RfnLogger {
    /**
     * Holds at most BuildConfig.devRowLimit formatted lines, oldest first; shared by all threads
     * and guarded by the synchronized methods.
     */
    private static List<String> messages = new ArrayList<String>();
    /**
     * Running sequence number across all log levels; it is never reset, including when messages
     * are shown.
     */
    private static int messageCount = 0;

    /**
     * Shows the newest message first and returns how many were shown; the buffer is not cleared,
     * so a later call shows the same lines again.
     */
    public static synchronized int flushLogBuffer(Context context) {
        int msgCount = messages == null ? 0 : messages.size();
        if (msgCount == 0) {
            return msgCount;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = msgCount - 1; i >= 0; i--) {
            sb.append(messages.get(i) + GeneralUtil.LINE_SEPARATOR);
        }
        InputDialogs.showDefaultDialog(context, sb.toString());
        return msgCount;
    }

    public static int logMessage(Context context, String message) {
        return logMessageTo(context, context, message);
    }

    /**
     * Posts a long toast only when a context is given, then logs at debug level and returns the
     * Log.d result.
     */
    public static int logMessageTo(Object from, Context context, String message) {
        if (context != null) {
            InputDialogs.showToastLong(context, message);
        }
        return debug(from, message);
    }

    public static String describeObject(Object obj) {
        if (obj == null) {
            return null;
        }
        String hash = Integer.toString(obj.hashCode());
        int len = hash == null ? 0 : hash.length();
        // Keeps the last three characters of the hash code as a short id, e.g. hash 123456 gives
        // "[Foo_456]"; a shorter hash such as -12 is kept whole.
        String uniqueId = len > 3 ? hash.substring(len - 3) : hash;
        String className = obj.getClass().getSimpleName();
        return "[" + className + "_" + uniqueId + "]";
    }


    /**
     * For example, message 7, "hi", sent from a Foo with id 456 on thread "worker", becomes "7.
     * [worker][Foo_456] hi".
     */
    private static synchronized String formatMessage(Object from, String msg) {
        String fromText = from != null ? describeObject(from) + " " : "";
        String threadName = Thread.currentThread().getName();
        if (threadName != null && !threadName.equals("main")) {
            fromText = "[" + threadName + "]" + fromText;
        }
        messageCount++;
        msg = fromText + msg;
        msg = messageCount + ". " + msg;
        // With a limit of zero or less nothing is stored, so flushLogBuffer always finds an empty
        // buffer.
        if (BuildConfig.devRowLimit > 0) {
            messages.add(msg);
            // Removes from the front until the size fits, so only the newest devRowLimit lines
            // remain.
            for (int SIZE = messages.size(); SIZE > BuildConfig.devRowLimit; SIZE--) {
                messages.remove(0);
            }
        }
        return msg;
    }


    public static int debug(Object from, String message) {
        return Log.d("RFN", formatMessage(from, message));
    }

    public static int error(Object from, String message) {
        return Log.e("RFN", formatMessage(from, message));
    }

    public static int info(Object from, String message) {
        return Log.i("RFN", formatMessage(from, message));
    }

    public static int warn(Object from, String message) {
        return Log.w("RFN", formatMessage(from, message));
    }

}
