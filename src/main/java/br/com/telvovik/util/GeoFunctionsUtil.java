package br.com.telvovik.util;

import android.location.Location;

import java.text.DecimalFormat;
import java.util.Objects;

/**
 * Speed texts and the geometry of fixes. Speeds come in metres per second, distances in metres and
 * times in milliseconds, as Android's Location gives them.
 */
public class GeoFunctionsUtil {

	private static final float MPS_TO_KMH = 3.6f;
	private static final float MPS_TO_MPH = 2.2369363f;
	private static final String DECIMAL_FORMATTER = "0.0";

	/** A fix this much older or newer than the current one wins or loses on age alone. */
	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
	/** Metres of accuracy beyond which a newer fix from the same provider is still refused. */
	private static final float SIGNIFICANT_ACCURACY = 200f;

	public static String getSpeedTextKmh(float speed) {
		return String.valueOf(Math.round(speed * MPS_TO_KMH));
	}

	public static String getSpeedTextMph(float speed) {
		return String.valueOf(Math.round(speed * MPS_TO_MPH));
	}

	public static String getSpeedTexFormattedKmh(float speed) {
		return new DecimalFormat(DECIMAL_FORMATTER).format(speed * MPS_TO_KMH);
	}

	public static String getSpeedTextFormattedMph(float speed) {
		return new DecimalFormat(DECIMAL_FORMATTER).format(speed * MPS_TO_MPH);
	}

	/**
	 * Whether location should replace currentBestLocation: always when there is none; on age alone
	 * when one is over two minutes newer or older; otherwise when it is more accurate, or newer and
	 * not less accurate, or newer from the same provider and not much less accurate.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		}
		if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		boolean isNewer = timeDelta > 0;

		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		if (accuracyDelta < 0 || (isNewer && accuracyDelta == 0)) {
			return true;
		}
		return isNewer && accuracyDelta <= SIGNIFICANT_ACCURACY
				&& Objects.equals(location.getProvider(), currentBestLocation.getProvider());
	}

	/**
	 * Metres between two fixes.
	 */
	public static double distance(Location from, Location to) {
		return from.distanceTo(to);
	}

	/**
	 * Where the segment lineFrom-lineTo crosses the segment pathFrom-pathTo, taken on the
	 * latitude-longitude plane (a finish line and one step of a car are a few metres long), or
	 * null when the segments do not meet or run parallel.
	 */
	public static Location getLineIntersection(Location lineFrom, Location lineTo, Location pathFrom,
			Location pathTo) {
		double lineX = lineTo.getLongitude() - lineFrom.getLongitude();
		double lineY = lineTo.getLatitude() - lineFrom.getLatitude();
		double pathX = pathTo.getLongitude() - pathFrom.getLongitude();
		double pathY = pathTo.getLatitude() - pathFrom.getLatitude();

		double denominator = lineX * pathY - lineY * pathX;
		if (denominator == 0) {
			return null;
		}

		double startX = pathFrom.getLongitude() - lineFrom.getLongitude();
		double startY = pathFrom.getLatitude() - lineFrom.getLatitude();
		double onLine = (startX * pathY - startY * pathX) / denominator;
		double onPath = (startX * lineY - startY * lineX) / denominator;
		if (onLine < 0 || onLine > 1 || onPath < 0 || onPath > 1) {
			return null;
		}

		Location crossing = new Location(pathTo.getProvider());
		crossing.setLatitude(lineFrom.getLatitude() + onLine * lineY);
		crossing.setLongitude(lineFrom.getLongitude() + onLine * lineX);
		return crossing;
	}

	/**
	 * Milliseconds needed to cover distance metres at speed metres per second; 0 when standing.
	 */
	public static long timeDistance(float speed, double distance) {
		if (speed <= 0) {
			return 0;
		}
		return (long) (distance / speed * 1000);
	}
}
