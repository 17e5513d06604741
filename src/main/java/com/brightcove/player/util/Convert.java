package com.brightcove.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Convert {

    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Convert() {
    }

    /**
     * @return the value's text, or null for null
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * @return a Number's long value, or the text of any other value parsed as a long
     * @throws NumberFormatException when the value is null or its text is not a long
     */
    public static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    private static SimpleDateFormat utcDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Holders created on first use.
     */
    public static final class Lazy {

        private Lazy() {
        }

        /**
         * A Gson that writes and reads dates as ISO 8601 text in UTC.
         */
        public static final Gson UTC_GSON = new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                        new JsonPrimitive(utcDateFormat().format(date)))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                    try {
                        return utcDateFormat().parse(json.getAsString());
                    } catch (ParseException e) {
                        throw new JsonParseException(e);
                    }
                })
                .create();
    }
}
