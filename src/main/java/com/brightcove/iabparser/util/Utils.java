package com.brightcove.iabparser.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Utils {
	
	// Purpose
	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Reads the whole stream as UTF-8 text, one '\n' after each line.
	 *
	 * @param inputStream The stream to read.
	 * @return The content, or null if it could not be read.
	 */
	public static String getContent(InputStream inputStream) {
		
		// Define the string we will return.
		String inputStreamContent = null;
		
		BufferedReader bufferedReader = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
			String line;
			// readLine strips line terminators, so "\r\n" becomes '\n' and the last line also gets
			// '\n'. An empty stream yields "" rather than null.
			while ((line = bufferedReader.readLine()) != null) { stringBuilder.append(line).append('\n'); }
			inputStreamContent = stringBuilder.toString();
			
		} catch (IOException e) {
			
			Log.wtf(TAG, "Could not access input stream content due to an I/O exception: ", e);
			
		} catch (Exception e) {
			
			// Also catches the NullPointerException from a null stream. Every failure is logged
			// and not rethrown, so the result stays null.
			Log.wtf(TAG, "Could not access input stream content due to an unexpected exception: ", e);
			
		} finally {
			
			try {
				
				if (bufferedReader != null) {
					// Closing the reader also closes the caller's input stream.
					bufferedReader.close();
				}
				
			} catch (IOException e) {
				
				Log.w(TAG, "Could not close an input stream. Continuing.");
			}
		}
		return inputStreamContent;
	}
	
	/**
	 * 
	 * @param obj The object to be tested.
	 * @return The same object, if it is not null.
	 */
	public static <T> T requireNonNull(T obj) {
		// Throws without a message.
		if (obj == null)
			throw new NullPointerException();
		return obj;
	}
	
	 // No instances of this class.
	private Utils() {}
}
