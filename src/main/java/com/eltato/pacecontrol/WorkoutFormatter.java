/*
 * Turns workout values (distances in meters, durations and paces in milliseconds, fractions) into
 * locale-specific strings, and shows toasts. The constructor builds one formatter per style from
 * app resources, and each format method then only picks a style and scales the value. The time
 * methods chain: formatSeconds and formatTime feed formatDuration, and formatPace goes through
 * formatElapsed and formatTime.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class WorkoutFormatter extends LocaleResources {

    private final SimpleDateFormat minutesFormat;
    private final SimpleDateFormat hmsFormat;
    private final NumberFormat percentFormat;
    private final DateFormat startTimeFormat;
    private final DateFormat dateTimeFormat;
    private final NumberFormat kmPreciseFormat;
    private final NumberFormat kmFixedFormat;
    private final NumberFormat kmRoundedFormat;
    private final NumberFormat integerFormat;

    public WorkoutFormatter(final Context appContext) {
        // setLocale runs first because every format below is built with getLocale().
        setLocale(appContext, appContext.getString(R.string.locale));

        minutesFormat = new SimpleDateFormat(appContext.getString(R.string.time_format_ms),
                getLocale());
        // UTC makes a duration, read as a Date counted from the epoch, print as elapsed time
        // without being shifted by a local offset.
        minutesFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        hmsFormat = new SimpleDateFormat(appContext.getString(R.string.time_format_hms),
                getLocale());
        hmsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start and date-time formats keep the default time zone because they print real
        // points in time.
        startTimeFormat = new SimpleDateFormat(appContext.getString(R.string.start_time_format),
                getLocale());
        dateTimeFormat = new SimpleDateFormat(appContext.getString(R.string.date_time_format),
                getLocale());

        percentFormat = NumberFormat.getNumberInstance(getLocale());
        percentFormat.setMaximumFractionDigits(1);
        percentFormat.setRoundingMode(RoundingMode.HALF_UP);

        kmPreciseFormat = NumberFormat.getNumberInstance(getLocale());
        kmPreciseFormat.setMaximumFractionDigits(2);
        kmPreciseFormat.setRoundingMode(RoundingMode.HALF_UP);

        // FLOOR with exactly two decimals never rounds a distance up, so 1239 m prints as 1.23 and
        // 1000 m as 1.00.
        kmFixedFormat = NumberFormat.getNumberInstance(getLocale());
        kmFixedFormat.setMinimumFractionDigits(2);
        kmFixedFormat.setMaximumFractionDigits(2);
        kmFixedFormat.setRoundingMode(RoundingMode.FLOOR);

        // Unlike kmFixedFormat, this drops trailing zeros and rounds half up, so 1500 m gives 1.5
        // and 1236 m gives 1.24.
        kmRoundedFormat = NumberFormat.getNumberInstance(getLocale());
        kmRoundedFormat.setMaximumFractionDigits(2);
        kmRoundedFormat.setRoundingMode(RoundingMode.HALF_UP);

        integerFormat = NumberFormat.getNumberInstance(getLocale());
        integerFormat.setMinimumFractionDigits(0);
        integerFormat.setMaximumFractionDigits(0);
        integerFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public String formatKilometers(final int distance) {
        return kmFixedFormat.format(distance / 1000.0);
    }

    public String formatInteger(final int integer) {
        return integerFormat.format(integer);
    }

    public String formatDistance(final float distance) {
        return kmFixedFormat.format(distance / 1000.0);
    }

    public String formatDuration(long duration) {
        // Under one hour the minutes pattern is used, under 20 hours the hours pattern, and
        // 72,000,000 ms or more returns the missing-time text.
        if (duration < 3600000) {
            return minutesFormat.format(new Date(duration));
        }
        if (duration < 72000000) {
            return hmsFormat.format(new Date(duration));
        }
        return getString(R.string.time_missing);
    }

    public String formatDateTime(long time) {
        return dateTimeFormat.format(new Date(time));
    }

    public String formatKilometersRounded(final float distance) {
        return kmRoundedFormat.format(distance / 1000.0);
    }

    public String formatPercent(float percent) {
        // Takes a fraction, so 0.12345 prints as 12.3.
        return percentFormat.format(percent * 100.0);
    }

    public String formatPace(long pace) {
        // The limit sits 500 ms short of an hour because formatTime adds 500: 3,599,499 becomes
        // 3,599,999 and stays in the minutes pattern, while 3,599,500 would reach a full hour.
        if (pace < 3599500)
            // less than one hour, use minutes and seconds
            return formatElapsed(pace);
        else
            return getString(R.string.time_missing);
    }

    public String formatKilometersPrecise(float distance) {
        return kmPreciseFormat.format(distance / 1000.0);
    }

    public String formatSpeed(double speed) {
        // Speed is printed as given, without the /1000 applied to distances, and floored to two
        // decimals.
        return kmFixedFormat.format(speed);
    }

    public String formatTime(long duration) {
        // Adding 500 ms turns truncation of the milliseconds into rounding to the nearest second,
        // so 59,600 ms becomes 60,100 and counts as a full minute.
        return formatDuration(duration + 500);
    }

    public String formatSeconds(final int seconds) {
        // 1000L keeps the product in long, so large second counts do not overflow int.
        return formatDuration(seconds * 1000L);
    }

    public String formatElapsed(long elapsed) {
        // Zero shows the missing-time text rather than a zero duration.
        if (elapsed == 0) return getString(R.string.time_missing);
        // format as time
        return formatTime(elapsed);
    }

    public String formatStartTime(long startTime) {
        return startTimeFormat.format(new Date(startTime));
    }

    public void showToast(final int text, final int duration) {
        Toast.makeText(getContext(), text, duration).show();
    }

    public void showFormattedToast(final int format, final int duration, final Object... arguments) {
        Toast.makeText(getContext(), getContext().getString(format, arguments),
                duration).show();
    }
}
