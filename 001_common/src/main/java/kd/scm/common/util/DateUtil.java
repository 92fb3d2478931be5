package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The date the given number of months before date, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps an overflowing day to the target month's last day; negative months moves
        // forward.
        calendar.add(Calendar.MONTH, -months);
        // A new formatter each call, since SimpleDateFormat is not thread-safe; it uses the JVM
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * The date in the given pattern, e.g. "yyyy-MM-dd", read as local date-time.
     */
    public static String date2strByLocalDateTime(Date date, String pattern) {
        // Read in the JVM default zone, so the same Date can format differently on another server.
        LocalDateTime dateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }
}
