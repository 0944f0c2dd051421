/*
 * Carries the app's internal broadcasts: sendBroadcast emits action-only intents, the outer
 * receiver restarts DirectMeService after boot, and the nested wrapper turns a type name into a
 * listener plus its action filter. An activity registers that listener with armReceiver and
 * removes it with disarmReceiver. The wrapped listeners call back into HomeActivity,
 * CompassActivity or a save-location screen, and they read the linked activity only when a
 * broadcast arrives.
 */
package com.zalberix.directme.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.zalberix.directme.R;
import com.zalberix.directme.activities.CompassActivity;
import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.services.DirectMeService;

public class BroadcastManager extends android.content.BroadcastReceiver
{
	/**
	 * Senders such as PrefsManager and the filters built in selectBroadcast must use these exact
	 * strings, or the broadcast is not delivered.
	 */
	public static final String ACTION_NEW_NAVIGATION_INFO = "com.zalberix.directme.ACTION_NEW_NAVIGATION_INFO";
	public static final String ACTION_PREFS_LOCATION_SAVED = "com.zalberix.directme.PREFS_LOCATION_SAVED";
	public static final String ACTION_PREFS_LOCATION_DELETED = "com.zalberix.directme.PREFS_LOCATION_DELETED";
	public static final String ACTION_PREFS_LOCATION_SAVE_FAILED = "com.zalberix.directme.PREFS_LOCATION_SAVE_FAILED";
	public static final String ACTION_GPS_PROVIDER_CHANGED = "com.zalberix.directme.GPS_PROVIDER_CHANGED";
	public static final String ACTION_TEMP_ACCURACY_REDUCTION = "com.zalberix.directme.ACTION_TEMP_ACCURACY_REDUCTION";


	@Override
	public void onReceive(Context context, Intent intent)
	{
		/* Checking the intent and restarting the service within boot*/
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Intent i = new Intent(context, DirectMeService.class);
			context.startService(i);
		}
	}

	public static void sendBroadcast(Context context, String broadcastName)
	{
		/* Sending an implicit broadcast */
		try
		{
			Intent intentToLookFor = new Intent();
			intentToLookFor.setAction(broadcastName);
			// With only an action set, every receiver registered for that action gets the intent;
			// any exception is printed and swallowed, so callers see no failure.
			context.sendBroadcast(intentToLookFor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static class BroadcastReceiver
	{
		/* BroadcastReceiver type names */
		public static final String BROADCAST_RECEIVER_GPS_PROVIDER_CHANGED = "BrodGps";
		public static final String BROADCAST_RECEIVER_SAVED_LOCATION = "BrodLocSave";
		public static final String BROADCAST_RECEIVER_NEW_NAVIGATION_INFO = "BrodNav";
		public static final String BROADCAST_RECEIVER_ACCURACY_REDUCTION = "BrodAcc";
		/**
		 * Stays null for a type name selectBroadcast does not handle, and armReceiver and
		 * disarmReceiver then do nothing.
		 */
		private android.content.BroadcastReceiver broadcastReceiver;

		/* BroadcastReceiver related properties */
		private IntentFilter filter;
		private Activity myActivity;


		public BroadcastReceiver(String broadcastName, Activity myActivity)
		{
			this.myActivity = myActivity;
			filter = new IntentFilter();
			selectBroadcast(broadcastName);
		}

		public void armReceiver()
		{
			// Registers with the filter as it is at this moment, so defineFilter calls belong
			// before this one.
			if (broadcastReceiver != null && myActivity != null) myActivity.registerReceiver(broadcastReceiver, filter);
		}

		public void disarmReceiver()
		{
			// Needs a prior armReceiver on the same activity, since Android throws when asked to
			// unregister a receiver that is not registered.
			if (broadcastReceiver != null && myActivity != null) myActivity.unregisterReceiver(broadcastReceiver);
		}

		public void linkActivity(Activity activity)
		{
			// Listeners read this field on each broadcast, so later callbacks go to the new
			// activity, but a registration made earlier stays with the old activity; disarm before
			// relinking.
			myActivity = activity;
		}

		public void defineFilter(String... broadcastNames)
		{
			for (String s : broadcastNames) filter.addAction(s);
		}

		private void selectBroadcast(String broadcastName)
		{
			switch (broadcastName)
			{
				case BROADCAST_RECEIVER_ACCURACY_REDUCTION:
				{
					broadcastReceiver = new android.content.BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
						}
					};
					filter.addAction(ACTION_TEMP_ACCURACY_REDUCTION);
					break;
				}
				case BROADCAST_RECEIVER_GPS_PROVIDER_CHANGED:
				{
					// The linked activity must be a HomeActivity when the broadcast arrives,
					// because the listener casts it without checking.
					broadcastReceiver = new android.content.BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							((HomeActivity) myActivity).broadcastUpdateGps();
						}
					};
					filter.addAction(ACTION_GPS_PROVIDER_CHANGED);
					break;
				}
				case BROADCAST_RECEIVER_SAVED_LOCATION:
				{
					broadcastReceiver = new android.content.BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							// getLocalClassName gives the name relative to the app package, hence
							// the "activities." prefix; other screens get no reaction, and
							// HomeActivity refreshes on all three actions alike.
							String className = myActivity.getLocalClassName();

							if (className.equals("activities.HomeActivity"))
							{
								((HomeActivity) myActivity).broadcastUpdateLocation();
							}
							else if (className.equals("activities.SaveLocationActivity"))
							{
								if (intent.getAction().equals(ACTION_PREFS_LOCATION_SAVED))
								{
									Toast.makeText(myActivity, R.string.save_location_success_msg, Toast.LENGTH_SHORT).show();
								}
								else if (intent.getAction().equals(ACTION_PREFS_LOCATION_SAVE_FAILED))
								{
									Toast.makeText(myActivity, R.string.save_location_failed_msg, Toast.LENGTH_SHORT).show();
								}
								// The save screen closes on any action in this filter, deletes
								// included, and shows a toast only for save success or failure.
								myActivity.finish();
							}
						}
					};
					filter.addAction(ACTION_PREFS_LOCATION_SAVED);
					filter.addAction(ACTION_PREFS_LOCATION_DELETED);
					filter.addAction(ACTION_PREFS_LOCATION_SAVE_FAILED);
					break;
				}
				case BROADCAST_RECEIVER_NEW_NAVIGATION_INFO:
				{
					// Requires a CompassActivity as the linked activity.
					broadcastReceiver = new android.content.BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							((CompassActivity) myActivity).broadcastUpdate();
						}
					};
					filter.addAction(ACTION_NEW_NAVIGATION_INFO);
					break;
				}
			}
		}
	}
}
