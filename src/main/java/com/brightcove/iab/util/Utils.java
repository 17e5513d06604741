package com.brightcove.iab.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class to hold the all the common utilities.
 *
 */
public final class Utils {

    // Private constructor.
    private Utils() {
    }

    // Debug tag.
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Gets the content of the stream.
     *
     * @param stream input stream.
     * @return string representation of the stream, or null if it could not be read.
     */
    public static String getContent(final InputStream stream) {
        // Stays null unless the whole stream is read, so any read or decode failure returns null
        // rather than partial text.
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        String contentAsString = null;
        try {
            // A null stream fails in this constructor and is caught below, so it also yields null.
            reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
            String line;

            // readLine strips "\n", "\r" or "\r\n", so every line is re-terminated with '\n':
            // "a\r\nb" becomes "a\nb\n". An empty stream gives "".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            contentAsString = builder.toString();
        } catch (IOException e) {
            Log.wtf(TAG,
                "Could not access input stream content due to an I/O exception: ",
                e);
        } catch (Exception e) {
            Log.wtf(TAG,
                "Could not access input stream content due to an unexpected exception: ",
                e);
        } finally {
            try {
                if (reader != null) {
                    // Closing the reader also closes the caller's stream.
                    reader.close();
                }
            } catch (IOException e) {
                // A failed close is only logged; text already read is still returned.
                Log.w(TAG, "Could not close an input stream.  Continuing.");
            }
        }
        return contentAsString;
    }

    /**
     * Checks for the object ref, for not being null.
     *
     * @param object The object to check.
     * @return The <code>object</code> is returned.
     * @throws NullPointerException if the <code>object</code> is null.
     */
    public static <T> T requireNonNull(T object) {
        if (object == null) {
            // Thrown without a message.
            throw new NullPointerException();
        }
        return object;
    }
}
