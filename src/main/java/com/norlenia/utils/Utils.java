/*
 * Stateless static helpers: percent-escaping non-ASCII bytes of a string, joining strings with
 * commas, reading a whole stream as text, typed JSONObject lookups that fall back to a default,
 * and parsing a date given as epoch milliseconds or as a W3C style string, with getTimeZone
 * normalising the offset for parseW3Cdate.
 */
package com.norlenia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "NORLENIA:Utils";

    /**
     * After escaping, the builder holds only ASCII, so reading its bytes back as ISO-8859-1 leaves
     * every character unchanged.
     */
    private static final String CHAR_SET = "ISO-8859-1";

    public static String toWebSafe(String source) {
        try {
            // Uses the platform default charset; each byte with the high bit set becomes "%xx" in
            // lower case, and ASCII bytes, including space, '%' and '&', pass unchanged, so UTF-8
            // "é" (bytes C3 A9) becomes "%c3%a9".
            byte[] bytes = source.getBytes();
            StringBuilder builder = new StringBuilder();
            for (byte arrayByte : bytes) {
                if ((arrayByte & 0x80) > 0) {
                    builder.append("%").append(byteToHex(arrayByte));
                } else {
                    builder.append((char) arrayByte);
                }
            }
            return new String(builder.toString().getBytes(), CHAR_SET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String byteToHex(byte b) {
        char[] digit = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        // Masking after the shift drops sign extension: (byte) 0xC3 is -61, -61 >> 4 is -4, and -4
        // & 0x0F is 12, giving 'c', then -61 & 0x0F is 3, giving "c3".
        char[] array = new char[] { digit[(b >> 4) & 0x0F], digit[b & 0x0F] };
        return new String(array);
    }

    /**
     * Null or empty input gives null, and null items are skipped without an extra comma, so ["a",
     * null, "b"] gives "a,b" while a collection of only nulls gives "".
     */
    public static String collectionToString(Collection<String> collection) {
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (String item : collection) {
            if (item == null) {
                continue;
            }
            if (first == false) {
                result.append(",");
            } else {
                first = false;
            }
            result.append(item);
        }
        return result.toString();
    }
    
    /**
     * Every line gets "\n", including a last line that had no line break, and "\r\n" endings come
     * out as "\n"; the stream is not closed here.
     */
    public static String getStreamContent(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder responseBuilder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            responseBuilder.append(line).append("\n");
        }
        return responseBuilder.toString();
    }
    
    public static String extractString(JSONObject json, String name, String defaultValue) {
        return extractValue(json, name, defaultValue);
    }
    
    public static Boolean extractBoolean(JSONObject json, String name, Boolean defaultValue) {
        return extractValue(json, name, defaultValue);
    }

    public static Long extractLong(JSONObject json, String name, Long defaultValue) {
        if (json.has(name)) {
            try {
                return json.getLong(name);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }    
    
    /**
     * The cast is unchecked, so a value of another type is returned as it is and a
     * ClassCastException can appear only where the caller uses it.
     */
    private static <T> T extractValue(JSONObject json, String name, T defaultValue) {
        if (json.has(name)) {
            try {
                return (T)json.get(name);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Tries the whole string as epoch milliseconds first; otherwise format1 reads the leading
     * "yyyy-MM-ddTHH:mm" and ignores the rest, the result is formatted back without seconds or
     * offset, and format2 parses it with the offset from getTimeZone. Any failure, including an
     * empty offset, which format2 cannot parse, returns the current time.
     */
    public static Date parseW3Cdate(String dateString) {
        Date result;
        final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        try {
            return new Date(Long.parseLong(dateString));
        } catch (Exception ignore) {
        }
        try {
            result = format1.parse(dateString);
            String dateWithoutTimezone = format1.format(result);
            result = format2.parse(dateWithoutTimezone + getTimeZone(dateString));
            return result;
        } catch (Exception e) {
        }
        return new Date();
    }
    
    private static String getTimeZone(String date) {
        String timeZone = "";
        int lastCharacter = date.length() - 1;
        // An offset like "+0200" puts its sign four places before the last character, while
        // "+02:00" puts it five places before and has ':' two places before, and becomes "+02" +
        // "00" = "+0200". Strings too short for these indexes throw, which parseW3Cdate catches.
        if (date.charAt(lastCharacter - 4) == '+' || date.charAt(lastCharacter - 4) == '-') {
            timeZone = date.substring(lastCharacter - 4);
        } else if (date.charAt(lastCharacter - 5) == '+' || date.charAt(lastCharacter - 5) == '-') {
            if (date.charAt(lastCharacter - 2) == ':') {
                timeZone = date.substring(lastCharacter - 5, lastCharacter - 2) + date.substring(lastCharacter - 1);
            }
        }
        return timeZone;
    }
}
