package com.fenvobex.meet.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A Utility class for time calculations.
 */
public final class TimeUtils {

    /**
     * Retrieves the time in the given result TimeUnit based off the current system time with
     * the given duration subtracted/added.
     * <b>Note:</b> Upon up/down-conversion of the TimeUnits the returned time may not exactly
     * correspond to the actual time, i.e. required rounds are performed.
     *
     * @param offset     The offset that will be added/subtracted from the current system time.
     * @param offsetUnit The TimeUnit that the offset will be specified in.
     * @param resultUnit The TimeUnit that the time will be returned in.
     * @param futureTime Whether the offset should be added to the current system time or
     *                   subtracted.
     * @return The resulting future/past time, converted into the specified result unit.
     */
    public static long getOffsetTime(long offset, TimeUnit offsetUnit,
                                     TimeUnit resultUnit, boolean futureTime) {
        // The offset is converted to milliseconds before it is applied, and resultUnit.convert
        // truncates. For example, a 1500 ms result in SECONDS becomes 1.
        return futureTime ?
                resultUnit.convert(
                        System.currentTimeMillis() +
                                TimeUnit.MILLISECONDS.convert(offset, offsetUnit),
                        TimeUnit.MILLISECONDS)
                :
                resultUnit.convert(
                        System.currentTimeMillis() -
                                TimeUnit.MILLISECONDS.convert(offset, offsetUnit),
                        TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the time 180 days in the past, in seconds.
     */
    public static long getDefaultLastCommentDateCutoff() {
        // 180 days is 15,552,000 seconds before now.
        return getOffsetTime(180, TimeUnit.DAYS, TimeUnit.SECONDS, false);
    }

    /**
     * Returns the current date truncated to whole days since the epoch.
     *
     * @return The current date without its time part.
     */
    public static Date getCurrentDateWithoutTime() {
        final long timeInMilliseconds = System.currentTimeMillis();
        // Truncation counts whole days since the epoch, so the Date is midnight UTC. In other time
        // zones it shows as a different local hour and can fall on the previous local day.
        final long epochMillis = TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(timeInMilliseconds, TimeUnit.MILLISECONDS), TimeUnit.DAYS);
        return new Date(epochMillis);
    }
}
