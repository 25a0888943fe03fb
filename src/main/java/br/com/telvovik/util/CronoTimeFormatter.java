package br.com.telvovik.util;

import java.util.Locale;

/**
 * Texto do cronômetro.
 */
public class CronoTimeFormatter {

	/**
	 * Formats a duration as hours, minutes, seconds and hundredths: 3725430 ms gives
	 * "01:02:05.43". A negative value is read as zero; the callers draw a sign themselves.
	 */
	public static String chronoFormatterMillis(long millis) {
		long time = Math.max(millis, 0) / 10;
		long hundredths = time % 100;
		time /= 100;
		long seconds = time % 60;
		time /= 60;
		long minutes = time % 60;
		long hours = time / 60;
		return String.format(Locale.US, "%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths);
	}
}
