package com.evdero.sqlife.utils;

import com.evdero.sqlife.DesktopApp;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats values for display with the date, timestamp and number patterns of the prefs. The
 * formatters are built on first use and kept until resetFormatters.
 */
public class FormatUtil {

    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timestampFormat;
    private static DecimalFormat numberFormat;
    private static int fractionDigits;

    public static synchronized void resetFormatters() {
        dateFormat = null;
        timestampFormat = null;
        numberFormat = null;
    }

    /**
     * A timestamp gets at most timestamp-max-fraction-digits fraction digits, without trailing
     * zeros.
     */
    public static synchronized String format(Object value) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(DesktopApp.prefs.getProperty("prefs.database.date-format"));
            timestampFormat = new SimpleDateFormat(DesktopApp.prefs.getProperty("prefs.database.timestamp-format"));
            numberFormat = new DecimalFormat(DesktopApp.prefs.getProperty("prefs.database.number-format"));
            fractionDigits = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
        }
        if (value instanceof Timestamp ts) {
            String fraction = "%09d".formatted(ts.getNanos()).substring(0, fractionDigits).replaceAll("0+$", "");
            return timestampFormat.format(ts) + (fraction.isEmpty() ? "" : "." + fraction);
        }
        if (value instanceof Date date) {
            return dateFormat.format(date);
        }
        if (value instanceof Number number) {
            return numberFormat.format(number);
        }
        return String.valueOf(value);
    }
}
