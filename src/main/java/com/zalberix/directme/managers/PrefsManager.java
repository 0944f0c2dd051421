/*
 * Persists up to three saved places (manual, received and auto) in the default SharedPreferences,
 * under keys built as type + "_" + property. It also stores the unit and accuracy-level settings
 * and a per-type debug log of accuracy readings. A slot counts as present only while its stored
 * timestamp is nonzero, which restoreLocation, isSpecificLocationExist and the address thread all
 * rely on. Saving writes the coordinates, starts a background geocoder lookup that adds the
 * address later, and broadcasts ACTION_PREFS_LOCATION_SAVED through BroadcastManager. Deleting
 * clears every key of the slot and broadcasts ACTION_PREFS_LOCATION_DELETED.
 */
package com.zalberix.directme.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;

import com.zalberix.directme.R;
import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.services.DirectMeService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrefsManager
{
	public static final String TYPE_LOCATION_MANUAL = "ManualLocation";
	public static final String TYPE_LOCATION_RECEIVED = "ReceivedLocation";
	public static final String TYPE_LOCATION_AUTO = "AutoLocation";
	public static final String PROPERTY_TIMESTAMP = "TimestampProperty";
	public static final String PROPERTY_ACCURACY = "AccuracyProperty";
	public static final String PROPERTY_PROVIDER = "ProviderProperty";
	public static final String PROPERTY_LATITUDE = "LatitudeProperty";
	public static final String PROPERTY_LONGITUDE = "LongitudeProperty";
	public static final String PROPERTY_ADDRESS = "AddressProperty";
	public static final String PROPERTY_UNIT = "UnitProperty";
	public static final String PROPERTY_ACCURACY_LEVEL = "AccuracyLevelProperty";
	public static final String TYPE_ACCURACY_HIGH = "HighAccuracy";
	public static final String TYPE_ACCURACY_MEDIUM = "MediumAccuracy";
	public static final String TYPE_ACCURACY_LOW = "LowAccuracy";
	public static final String EXTRA_LOCATION = "ExtraLocation";
	private static final String DEBUG_LOCATION_COUNTER = "DebugLocationCount";
	private static final String DEBUG = "Debug";
	/**
	 * Fixed order used when listing or erasing slots, so getAllAvailableLocationTypes returns the
	 * present types as manual, received, auto.
	 */
	private static final String[] LOCATIONS = {TYPE_LOCATION_MANUAL, TYPE_LOCATION_RECEIVED, TYPE_LOCATION_AUTO};

	/**
	 * Appends one log entry under the key type + "Debug" + n, numbering from 1, and raises the
	 * per-type counter to n. For example, accuracies "5" and "3" give "[<time>]::5:3": the colon
	 * doubles because the prefix ends in one and each reading adds another. Invalid types are
	 * ignored.
	 */
	public static void rememberLocationAccuracyForDebugging(Context context, String locationType, ArrayList<String> accuracies, long timeTaken)
	{
		if (isValidLocationType(locationType))
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Date d = new Date(timeTaken);
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy_HH:mm", Locale.getDefault());
			int count = sp.getInt(DEBUG_LOCATION_COUNTER + locationType, 0) + 1;

			String s = "[" + f.format(d) + "]:";
			for (String accuracy : accuracies) s += ":" + accuracy;

			sp.edit().putString(locationType + DEBUG + count, s)
			  .putInt(DEBUG_LOCATION_COUNTER + locationType, count).apply();
		}
	}

	public static ArrayList<String> extractLocationAccuracyForDebugging(Context context, String locationType)
	{
		ArrayList<String> locationAccuracies;

		if (!isValidLocationType(locationType))
		{
			locationAccuracies = new ArrayList<>();
		}
		else
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			locationAccuracies = new ArrayList<>();
			int count = sp.getInt(DEBUG_LOCATION_COUNTER + locationType, 0);

			// Entries are read back from 1 to count in write order; a missing key yields an empty
			// string, and an unset counter or unknown type yields an empty list.
			for (int i = 1; i <= count; i++) locationAccuracies.add(sp.getString(locationType + DEBUG + i, ""));
		}
		return locationAccuracies;
	}

	public static void eraseLocationAccuracyHistory(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		for (String locationType : LOCATIONS)
		{
			int count = sp.getInt(DEBUG_LOCATION_COUNTER + locationType, 0);
			// Types never logged are skipped; each key is removed with its own apply, and the
			// counter is removed first, so a later log restarts numbering at 1.
			if (count > 0)
			{
				sp.edit().remove(DEBUG_LOCATION_COUNTER + locationType).apply();
				for (int i = 1; i <= count; i++) sp.edit().remove(locationType + DEBUG + i).apply();
			}
		}
	}

	private static boolean isValidProperty(String property)
	{
		return (property.equals(PROPERTY_TIMESTAMP) || property.equals(PROPERTY_ACCURACY)
		  || property.equals(PROPERTY_PROVIDER) || property.equals(PROPERTY_LATITUDE)
		  || property.equals(PROPERTY_LONGITUDE));
	}

	public static boolean isValidLocationType(String locationType)
	{
		return (locationType.equals(TYPE_LOCATION_MANUAL) || locationType.equals(TYPE_LOCATION_RECEIVED)
		  || locationType.equals(TYPE_LOCATION_AUTO));
	}

	private static boolean isValidUnitType(String unitType)
	{
		return (unitType.equals(UnitsManager.UNITS_METRIC) || unitType.equals(UnitsManager.UNITS_US));
	}

	private static boolean isValidAccuracyLevel(String accuracyLevel)
	{
		return (accuracyLevel.equals(TYPE_ACCURACY_LOW) || accuracyLevel.equals(TYPE_ACCURACY_MEDIUM)
		  || accuracyLevel.equals(TYPE_ACCURACY_HIGH));
	}

	public static boolean isSpecificLocationExist(Context context, String locationType)
	{
		// A saved slot carries the fix's timestamp, so a missing key (default 0) means the slot is
		// empty; a fix whose time is 0 would read as absent.
		return isValidLocationType(locationType)
		  && (PreferenceManager.getDefaultSharedPreferences(context).getLong(locationType + "_" + PROPERTY_TIMESTAMP, 0) != 0);
	}

	public static boolean isAnyLocationExist(Context context)
	{
		return getAllAvailableLocationTypes(context).length > 0;
	}

	public static String[] getAllAvailableLocationTypes(Context context)
	{
		ArrayList<String> availableTypes = new ArrayList<>();
		for (String type : LOCATIONS) if (isSpecificLocationExist(context, type)) availableTypes.add(type);
		String[] types = new String[availableTypes.size()];
		availableTypes.toArray(types);
		return types;
	}

	/**
	 * Keeps the input order; an unknown type maps to an empty string rather than being dropped.
	 */
	public static String[] locationTypesToNiceText(Context context, String[] locationTypes)
	{
		String[] niceText = new String[locationTypes.length];
		for (int i = 0; i < locationTypes.length; i++)
		{
			niceText[i] = locationTypeToNiceText(context, locationTypes[i]);
		}
		return niceText;
	}

	public static String locationTypeToNiceText(Context context, String locationType)
	{
		String s;
		if (!isValidLocationType(locationType))
		{
			s = "";
		}
		else
		{
			switch (locationType)
			{
				case PrefsManager.TYPE_LOCATION_MANUAL:
					s = context.getString(R.string.saved_data_location_manual);
					break;
				case PrefsManager.TYPE_LOCATION_AUTO:
					s = context.getString(R.string.saved_data_location_auto);
					break;
				case PrefsManager.TYPE_LOCATION_RECEIVED:
					s = context.getString(R.string.saved_data_location_received);
					break;
				default:
					s = "";
			}
		}
		return s;
	}

	/**
	 * Averages the fixes first, so the list needs at least one fix.
	 */
	public static void saveLocation(Context context, String locationType, ArrayList<Location> locations)
	{
		saveLocation(context, locationType, averageLocation(locations));
	}

	public static void saveLocation(final Context context, String locationType, Location location)
	{
		if (isValidLocationType(locationType))
		{
			// Coordinates are stored as strings to keep full double precision, since
			// SharedPreferences has no double type; restoreLocation parses them back.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			  .putLong(locationType + "_" + PROPERTY_TIMESTAMP, location.getTime())
			  .putFloat(locationType + "_" + PROPERTY_ACCURACY, location.getAccuracy())
			  .putString(locationType + "_" + PROPERTY_PROVIDER, location.getProvider())
			  .putString(locationType + "_" + PROPERTY_LATITUDE, "" + location.getLatitude())
			  .putString(locationType + "_" + PROPERTY_LONGITUDE, "" + location.getLongitude())
			  .apply();

			// Starts the address lookup on its own thread, so the saved broadcast below goes out
			// before the address is known; a second broadcast follows once one is found and stored.
			saveLocationAddress(context, locationType, location);

			BroadcastManager.sendBroadcast(context, BroadcastManager.ACTION_PREFS_LOCATION_SAVED);
		}
	}

	public static void saveLocation(Context context, String locationType, GeoHash geo)
	{
		if (isValidLocationType(locationType))
		{
			WGS84Point point = geo.getPoint();
			// A GeoHash carries only a point, so the slot gets the current time, a fixed accuracy
			// of 6 and the zero location's empty provider.
			Location location = generateZeroLocation();
			location.setTime(Calendar.getInstance().getTimeInMillis());
			location.setAccuracy(6);
			location.setLatitude(point.getLatitude());
			location.setLongitude(point.getLongitude());
			saveLocation(context, locationType, location);
		}
	}

	public static void saveLocationAddress(final Context context, final String locationType, final Location location)
	{
		if (isValidLocationType(locationType))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Stays empty if the geocoder throws IOException or returns a null or empty
					// result, and that empty string is then stored for the slot, replacing any
					// earlier address.
					String address = "";
					try
					{
						Geocoder geocoder = new Geocoder(context, Locale.getDefault());
						List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addresses != null && addresses.size() != 0)
						{
							// Joins at most the first three address lines of the best match with
							// ", "; for example, lines A, B, C and D become "A, B, C".
							for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
							{
								//Add only 3 address lines
								if (i < 3)
								{
									address += (i == 0 ? "" : ", ") + addresses.get(0).getAddressLine(i);
								}
							}
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// A place saved since then under this type has a lookup of its own
					if (PreferenceManager.getDefaultSharedPreferences(context).getLong(locationType + "_" + PROPERTY_TIMESTAMP, 0) != location.getTime())
						return;

					PreferenceManager.getDefaultSharedPreferences(context).edit()
					  .putString(locationType + "_" + PROPERTY_ADDRESS, address)
					  .apply();

					/* Notification has to be shown only if new autolocation has been received */
					if (locationType.equals(TYPE_LOCATION_AUTO) && !address.equals(""))
					{
						/* Creating a new intent for our parking notification  */
						Intent notificationIntent = new Intent(context, HomeActivity.class);
						// Tapping the notification opens HomeActivity.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						Notification.Builder builder = new Notification.Builder(context)
						  .setContentTitle(context.getString(R.string.notification_title))
						  .setContentText(context.getString(R.string.notification_text_parking) + "\n" + address)
						  .setSmallIcon(R.drawable.notification_svg)
						  .setShowWhen(true)
						  .setAutoCancel(true)
						  .setContentIntent(pendingIntent);

						// Context.getColor exists from API 23; API 21 and 22 use the Resources
						// call, and older versions leave the color unset because setColor arrived
						// in API 21.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							builder.setColor(context.getColor(R.color.base_green_darker));
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							builder.setColor(context.getResources().getColor(R.color.base_green_darker));
						}

						NotificationManager notificationManager =
						  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Reuses the service's parked-notification id, so a newer auto-location
						// address replaces the earlier notification instead of adding another.
						notificationManager.notify(DirectMeService.NOTIFICATION_ID_PARKED, builder.build());
					}

					// Only a found address changes what the slots show; a refresh that still finds no
					// address asks again, so announcing an empty one would repeat the lookup forever.
					if (!address.equals(""))
						BroadcastManager.sendBroadcast(context, BroadcastManager.ACTION_PREFS_LOCATION_SAVED);
				}
			}).start();
		}
	}

	public static Location restoreLocation(Context context, String locationType)
	{
		Location l;
		if (!isValidLocationType(locationType))
		{
			l = generateZeroLocation();
		}
		else
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Missing keys give an empty provider, time 0, accuracy 0 and coordinates 0, so an
			// empty slot comes back as a location that isValidLocation rejects.
			l = new Location(sp.getString(locationType + "_" + PROPERTY_PROVIDER, ""));
			l.setTime(sp.getLong(locationType + "_" + PROPERTY_TIMESTAMP, 0));
			l.setAccuracy(sp.getFloat(locationType + "_" + PROPERTY_ACCURACY, 0));
			l.setLatitude(Double.parseDouble(sp.getString(locationType + "_" + PROPERTY_LATITUDE, "0")));
			l.setLongitude(Double.parseDouble(sp.getString(locationType + "_" + PROPERTY_LONGITUDE, "0")));

			/* The address is kept as an extra of the location object */
			Bundle extras = new Bundle();
			// An empty slot or a failed lookup gives an empty string here.
			extras.putString(PROPERTY_ADDRESS, sp.getString(locationType + "_" + PROPERTY_ADDRESS, ""));
			l.setExtras(extras);
		}
		return l;
	}

	public static void deleteLocation(Context context, String locationType)
	{
		if (isValidLocationType(locationType))
		{
			// Removing the timestamp also makes any address lookup still running for this slot
			// discard its result, since the stored time no longer matches.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			  .remove(locationType + "_" + PROPERTY_TIMESTAMP)
			  .remove(locationType + "_" + PROPERTY_ACCURACY)
			  .remove(locationType + "_" + PROPERTY_PROVIDER)
			  .remove(locationType + "_" + PROPERTY_LATITUDE)
			  .remove(locationType + "_" + PROPERTY_LONGITUDE)
			  .remove(locationType + "_" + PROPERTY_ADDRESS)
			  .apply();
			BroadcastManager.sendBroadcast(context, BroadcastManager.ACTION_PREFS_LOCATION_DELETED);
		}
	}

	public static void setUnit(Context context, String unitType)
	{
		// Unknown unit names are ignored, leaving the previous setting in place.
		if (isValidUnitType(unitType))
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_UNIT, unitType).apply();
	}

	public static String getUnit(Context context)
	{
		// Falls back to metric when nothing is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_UNIT, UnitsManager.UNITS_METRIC);
	}

	public static Location generateZeroLocation()
	{
		Location location = new Location("");
		location.setTime(0);
		location.setAccuracy(0);
		location.setLatitude(0);
		location.setLongitude(0);
		return location;
	}

	/**
	 * Sums each field over the fixes and divides by the count; for example, latitudes 10 and 12
	 * average to 11. Time uses long division, so the average timestamp is truncated to the
	 * millisecond, and the provider stays empty.
	 */
	private static Location averageLocation(ArrayList<Location> locationList)
	{
		Location avgLocation = generateZeroLocation();

		for (Location l : locationList)
		{
			avgLocation.setTime(avgLocation.getTime() + l.getTime());
			avgLocation.setAccuracy(avgLocation.getAccuracy() + l.getAccuracy());
			avgLocation.setLatitude(avgLocation.getLatitude() + l.getLatitude());
			avgLocation.setLongitude(avgLocation.getLongitude() + l.getLongitude());
		}

		avgLocation.setTime(avgLocation.getTime() / locationList.size());
		avgLocation.setAccuracy(avgLocation.getAccuracy() / locationList.size());
		avgLocation.setLatitude(avgLocation.getLatitude() / locationList.size());
		avgLocation.setLongitude(avgLocation.getLongitude() / locationList.size());
		return avgLocation;
	}

	/**
	 * Uses the zero timestamp shared by generateZeroLocation and empty slots as the marker for "no
	 * location".
	 */
	public static boolean isValidLocation(@NonNull Location l)
	{
		return l.getTime() != 0;
	}

	public static void setAccuracyLevel(Context context, String accuracyLevel)
	{
		if (isValidAccuracyLevel(accuracyLevel))
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			  .putString(PROPERTY_ACCURACY_LEVEL, accuracyLevel)
			  .apply();
	}

	public static String getAccuracyLevel(Context context)
	{
		// Returns an empty string until a level is set, and that matches none of the three level
		// constants.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_ACCURACY_LEVEL, "");
	}

	public static boolean isExpertMode(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("expert", false);
	}

	public static boolean isAutoDetect(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_auto_detect),
		  false);
	}
}
