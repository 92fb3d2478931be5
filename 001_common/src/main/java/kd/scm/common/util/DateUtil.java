package kd.scm.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtil {

    /**
     * The date in the given pattern, e.g. "yyyy-MM-dd", read as local date-time.
     */
    public static String date2strByLocalDateTime(Date date, String pattern) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }
}
