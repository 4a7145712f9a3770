package com.brataza.android.api.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtility {

    private static final SimpleDateFormat RECEIVED_SERVER_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat SERVER_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    /**
     * Captured once at class load from the default zone at that instant, so a later zone change or
     * daylight-saving switch is not reflected.
     */
    private static long offsetFromUtc = TimeZone.getDefault().getOffset(new Date().getTime());

    /**
     * Shifts local time back by the offset before formatting with a literal 'Z'; e.g. with offset
     * +2h, a 14:00 instant is sent as 12:00Z.
     */
    public static String createServerDateTimeString(Date localDateTime) {
        long localDateTimeMs = localDateTime.getTime();
        long utcAdjustedTime = localDateTimeMs - offsetFromUtc;
        Date serverDateTime = new Date(utcAdjustedTime);

        return SERVER_DATE_TIME_FORMAT.format(serverDateTime);
    }

    /**
     * Reverses createServerDateTimeString: parses a string with no zone suffix and adds the offset
     * back.
     */
    public static Date parseServerDateTime(String serverDateTimeString) throws ParseException {
        Date serverDateTime = RECEIVED_SERVER_DATE_TIME_FORMAT.parse(serverDateTimeString);

        long serverTimeMs = serverDateTime.getTime();
        long utcAdjustedTime = serverTimeMs + offsetFromUtc;
        serverDateTime.setTime(utcAdjustedTime);

        return serverDateTime;
    }
}
