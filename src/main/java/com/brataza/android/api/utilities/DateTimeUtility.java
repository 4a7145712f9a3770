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
     * Shifts local time back by the default zone's offset at that date before formatting with a
     * literal 'Z'; e.g. with offset +2h, a 14:00 instant is sent as 12:00Z.
     */
    public static String createServerDateTimeString(Date localDateTime) {
        long localDateTimeMs = localDateTime.getTime();
        long utcAdjustedTime = localDateTimeMs - TimeZone.getDefault().getOffset(localDateTimeMs);
        Date serverDateTime = new Date(utcAdjustedTime);

        return SERVER_DATE_TIME_FORMAT.format(serverDateTime);
    }

    /**
     * Reverses createServerDateTimeString: parses a string with no zone suffix and adds the offset
     * the parse used for that date back.
     */
    public static Date parseServerDateTime(String serverDateTimeString) throws ParseException {
        Date serverDateTime = RECEIVED_SERVER_DATE_TIME_FORMAT.parse(serverDateTimeString);

        long serverTimeMs = serverDateTime.getTime();
        long utcAdjustedTime = serverTimeMs + TimeZone.getDefault().getOffset(serverTimeMs);
        serverDateTime.setTime(utcAdjustedTime);

        return serverDateTime;
    }
}
