/*
 * Turns seconds and meter distances into display strings, choosing metric or US units from the
 * setting PrefsManager stores, and converts angles between radians and degrees.
 */
package com.zalberix.directme.managers;

import android.content.Context;

import com.zalberix.directme.R;

import java.util.Locale;

public class UnitsManager
{
	public static final String UNITS_METRIC = "Metric";
	public static final String UNITS_US = "Us";


	public static String formatTime(int timeInSeconds)
	{
		// Minutes are not capped at 59: 125 seconds gives "02:05", and 3725 gives "62:05".
		return String.format("%02d", timeInSeconds / 60) + ":" + String.format("%02d", timeInSeconds % 60);
	}

	public static String formatUnit(Context context, double rawMeters)
	{
		double unit = rawMeters;
		String unitString;
		/* Getting the units from SharedPreferences and the default unit */
		String units = PrefsManager.getUnit(context);

		if (units == null) units = UNITS_METRIC;

		unitString = context.getString(R.string.src_unit_meter);

		// Metric switches to kilometers from 1000 m. US converts to feet and switches to miles
		// from 1300 ft; for example, 500 m is 1640 ft, which gives "0.31" plus the mile label.
		// Smaller values are truncated to whole units, so 999.9 m shows as 999.
		switch (units)
		{
			case UNITS_METRIC:
				if (rawMeters >= 1000)
				{
					/* Setting the unit format to kilo meters if needed */
					unit = rawMeters / 1000;
					unitString = context.getString(R.string.src_unit_kilo_meter);
					return String.format(Locale.getDefault(), "%.2f", unit) + " " + unitString;
				}
				break;

			case UNITS_US:
				unit = convertFromMetersToFt(rawMeters);
				unitString = context.getString(R.string.src_unit_feet);
				if (unit >= 1300)
				{
					unit = convertFromFtToMiles(unit);
					unitString = context.getString(R.string.src_unit_mile);
					return String.format(Locale.getDefault(), "%.2f", unit) + " " + unitString;
				}
				break;
		}

		return ((int)unit) + " " + unitString;
	}

	private static double convertFromMetersToFt(double distanceInMeters)
	{
		return distanceInMeters / 0.3048;
	}

	private static double convertFromFtToMiles(double distanceInFt)
	{
		return distanceInFt / 3.0 / 1760.0;
	}

	public static float convertFromRadToDegrees(float radians)
	{
		return 180.0F * radians / (float) Math.PI;
	}

	public static float convertFromDegreesToRad(float degrees)
	{
		return 0.017453292F * degrees;
	}
}
