/*
 * Holds a device clock reading and turns it into a Calendar in the reading's time zone, advanced
 * by the time elapsed since this object was created.
 */
package com.sollevia.chacondio.api.model;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {
    public String timeZone;
    public boolean autoUpdateTime;
    public int timeZoneOffset;

    public long timestampInSeconds;

    /**
     * elapsed realtime since system boot when this object was created
     */
    public final long elapsedRealtime = SystemClock.elapsedRealtime();

    private long elapsedRealTimeDelta() {
        return SystemClock.elapsedRealtime() - elapsedRealtime;
    }

    /**
     * The zone id is "GMT" plus timeZone, so "+02:00" gives "GMT+02:00"; adding the elapsed delta
     * makes the result track the current time rather than the moment of the reading.
     */
    public Calendar toCalendar(int timestampInSeconds) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(String.format(Locale.getDefault(), "GMT%s", timeZone)));
        cal.setTimeInMillis(timestampInSeconds * 1000L); // from seconds to milliseconds
        cal.add(Calendar.MILLISECOND, (int)elapsedRealTimeDelta());
        return cal;
    }

    public Calendar toCalendar() {
        return toCalendar((int)timestampInSeconds);
    }

}
