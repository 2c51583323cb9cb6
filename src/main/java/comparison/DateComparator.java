package comparison;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/** Compares moments by their calendar day. */
public final class DateComparator {

    private DateComparator() {
    }

    /** Below, at or above zero as the day of the first moment is before, the same as or after the second's. */
    public static int compare(long first, long second) {
        return Long.compare(dayOf(first), dayOf(second));
    }

    /** Whole calendar days from the moment to the date (negative when the date is earlier). */
    public static int daysBetween(long from, Date to) {
        return (int) (dayOf(to.getTime()) - dayOf(from));
    }

    /** Whole calendar days between the two moments (negative when the second is earlier). */
    public static int daysBetween(long from, long to) {
        return (int) (dayOf(to) - dayOf(from));
    }

    private static long dayOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return Math.round(c.getTimeInMillis() / (double) DateUtils.DAY_IN_MILLIS);
    }
}
