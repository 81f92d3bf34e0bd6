/*
 * Reads the camera, timestamp, GPS, size and orientation tags of one image file into an Exif
 * object. readExif first fetches every tag as a string. It then hands each string to a private
 * parser that turns it into a number, or returns a fallback when the tag is absent or malformed.
 * Latitude and longitude go through parseCoordinate, which applies the hemisphere sign to the
 * degrees from parseDmsToDegrees.
 */
package edu.evralix.android.apps.traveler.util.imaging;

import android.support.media.ExifInterface;

import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * static utility methods for extracting image metadata from the EXIF tags
 * 
 */
public class ExifUtils {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss", AppConstants.defaultLocale);

	static {
		// EXIF date text carries no zone, so fixing the shared formatter to UTC reads the tag's
		// wall-clock time as UTC rather than as device-local time.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * parse camera, date, location and size info out of EXIF
	 */
	public static Exif readExif(String path) {
		Exif exif = new Exif();
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			String make = exifInterface.getAttribute("Make");
			String model = exifInterface.getAttribute("Model");
			String dateTime = exifInterface.getAttribute("DateTimeOriginal");
			String altitude = exifInterface.getAttribute("GPSAltitude");
			String latitude = exifInterface.getAttribute("GPSLatitude");
			String latitudeRef = exifInterface.getAttribute("GPSLatitudeRef");
			String longitude = exifInterface.getAttribute("GPSLongitude");
			String longitudeRef = exifInterface.getAttribute("GPSLongitudeRef");
			String gpsLocationProvider = exifInterface.getAttribute("GPSProcessingMethod");
			String height = exifInterface.getAttribute("ImageLength");
			String width = exifInterface.getAttribute("ImageWidth");
			String orientation = exifInterface.getAttribute("Orientation");
			exif.setCameraMake(make);
			exif.setCameraModel(model);
			long date = parseDateTime(dateTime, -1);
			exif.setDateTime(date);
			double elevation = parseRational(altitude, 0);
			exif.setElevation(elevation);
			double lat = parseCoordinate(latitude, latitudeRef, true, 0);
			exif.setLatitude(lat);
			double lng = parseCoordinate(longitude, longitudeRef, false, 0);
			exif.setLongitude(lng);
			exif.setGpsLocationProvider(gpsLocationProvider);
			exif.setHeight(parseIntOrDefault(height, 0));
			exif.setWidth(parseIntOrDefault(width, 0));
			exif.setOrientation(parseIntOrDefault(orientation, -1));
		} catch (Exception ex) {
			// Any exception that escapes the parsers stops the setters that follow, so the
			// returned Exif keeps only the fields set before the failure; one source is an
			// ArrayIndexOutOfBoundsException from a coordinate with too few parts.
			Logger.log("***> ExifUtils", "cannot read exif " + ex.getMessage());
			ex.printStackTrace();
		}
		return exif;
	}

	/**
	 * Converts a degrees,minutes,seconds triple of rationals to decimal degrees, e.g.
	 * "40/1,26/1,4626/100" gives 40 + 26/60 + 46.26/3600 ≈ 40.4462; a part without "/" or fewer
	 * than three parts throws.
	 */
	private static float parseDmsToDegrees(String input) {
		String[] split = input.split(",", 3);
		String[] numbers = split[0].split("/", 2);
		Double degrees = Double.valueOf(numbers[0]) /
				Double.valueOf(numbers[1]);
		numbers = split[1].split("/", 2);
		Double minutes = Double.valueOf(numbers[0]) /
				Double.valueOf(numbers[1]);
		numbers = split[2].split("/", 2);
		Double seconds = Double.valueOf(numbers[0]) /
				Double.valueOf(numbers[1]);
		return (float) (degrees + (minutes / 60.0) +
				(seconds / 3600.0));
	}

	/**
	 * Null input returns defaultValue, but text the formatter cannot read returns -1 whatever
	 * default was passed; this parse overload signals failure with null instead of throwing.
	 */
	private static long parseDateTime(String input, long defaultValue) {
		if (input == null) {
			return defaultValue;
		}
		ParsePosition pos = new ParsePosition(0);
		Date date;
		try {
			date = dateFormat.parse(input, pos);
			if (date == null) {
				return -1;
			}
		} catch (IllegalArgumentException ex) {
			return -1;
		}
		return date.getTime();
	}

	/**
	 * e.g. "2500/10" gives 250.0; no slash, a zero denominator or a non-numeric part gives
	 * defaultValue.
	 */
	private static double parseRational(String input, int defaultValue) {
		if (input == null) {
			return defaultValue;
		}
		try {
			int index = input.indexOf("/");
			if (index == -1) {
				return defaultValue;
			}
			double denom = Double.parseDouble(input.substring(index + 1));
			if (denom == 0) {
				return defaultValue;
			}
			double num = Double.parseDouble(input.substring(0, index));
			return num / denom;
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	private static int parseIntOrDefault(String input, int defaultValue) {
		if (input == null) {
			return defaultValue;
		} else {
			try {
				return Integer.valueOf(input);
			} catch (NumberFormatException ex) {
				return defaultValue;
			}
		}
	}

	/**
	 * Any ref other than "N" for latitude or "E" for longitude negates the result, e.g. "S" with
	 * "40/1,26/1,4626/100" gives about -40.4462; only NumberFormatException is caught here.
	 */
	private static double parseCoordinate(String coord, String ref, boolean latitude, double deflt) {
		if (coord == null || ref == null) {
			return deflt;
		}
		try {
			if (latitude) {
				if (ref.equals("N")) {
					return parseDmsToDegrees(coord);
				} else {
					return 0.0F - parseDmsToDegrees(coord);
				}
			} else {
				if (ref.equals("E")) {
					return parseDmsToDegrees(coord);
				} else {
					return 0.0F - parseDmsToDegrees(coord);
				}
			}
		} catch (NumberFormatException ex) {
			return deflt;
		}
	}

}
