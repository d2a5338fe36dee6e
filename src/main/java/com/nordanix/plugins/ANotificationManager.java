package com.nordanix.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * All state is static and lives in these fields and the "anm" preferences file. Every method
 * reaches the system through gameActivity, so Init must run before any other call.
 */
public class ANotificationManager 
{
	public static Activity gameActivity;
	private static SharedPreferences sprefs;
	
	// Versioning
	private static final String VERSION = "2.2.2";
	
	// Strings for SharedPreferences
	public static final String SHAREDPREF_NAME = "anm";
	public static final String SHAREDPREF_KEY_LAST_UPDATE = "LAST_UPDATE";
	public static final String SHAREDPREF_KEY_SERVERURL = "SERVERURL";
	public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
	/**
	 * LOG holds one entry per game notification, each as "scheduleTime|message|url|game;". Entries
	 * are appended when scheduling and pruned by ClearScheduledNotifications.
	 */
	public static final String SHAREDPREF_KEY_LOG = "LOG";
	public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";
	public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
	public static final String SHAREDPREF_KEY_GW_URL = "GW_URL";
	public static final String SHAREDPREF_KEY_GW_SKU = "GW_SKU";
	public static final String SHAREDPREF_KEY_GW_STORE = "GW_STORE";
	public static final String SHAREDPREF_KEY_GW_LAST_UPDATE = "GW_LAST_UPDATE";
	public static final String SHAREDPREF_KEY_GW_FREQUENCY = "GW_FREQUENCY";
	
	// Constants for various timesteps
	public static final long S3_CHECK_FREQUENCY = 1000 * 60 * 60; // 1 hour
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is used only while no GW_FREQUENCY value is
	 * stored.
	 */
	public static final long GWALLET_CHECK_FREQUENCY = 1000 * 60 * 60 * 24; // 1 day
	public static final long GWALLET_FRQ_CHECK_FREQUENCY = 1000 * 60 * 60; // 1 hour
	
	// Debug frequencies (1 minute)
	public static final long DEBUG_S3_CHECK_FREQUENCY = 1000 * 60;
	public static final long DEBUG_GWALLET_CHECK_FREQUENCY = 1000 * 60;
	public static final long DEBUG_GWALLET_FRQ_CHECK_FREQUENCY = 1000 * 60;
	
	// Intent Indexes
	public static final int INDEX_LEGACY = 0;
	/**
	 * These are PendingIntent request codes. Each repeating check needs its own code, or the three
	 * alarms would collapse into one.
	 */
	public static final int INDEX_S3 = 1;
	public static final int INDEX_GWALLET = 2;
	public static final int INDEX_GWALLET_FRQ = 3;
	
	// Push values
	public static String pushURL = "";
	
	/**
	 * This method should be called when initializing your app.
	 * @param pushURL
	 * @param debug
	 */
	public static void Init(String pushURL, boolean debug, String buildType, String defaultGWStore, String defaultGWSKU,
			String defaultGWURL, String serverURL)
	{
		// Must do this ASAP!
		ANotificationManager.gameActivity = UnityPlayer.currentActivity;
		ANotificationManager.pushURL = pushURL;
		
		// The server URL override is fixed; the serverURL argument is not used
		final String URL = "Glucn_Push";
		
		// With debug the DEBUG key is stored and all three checks use the one-minute debug intervals.
		TRUE_DEBUG = debug;
		DEBUG = debug;
		
		// Make sure sprefs are setup (Setting up again from IsEnabled is safe)
		if(sprefs == null)
		{
			sprefs = gameActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		}
		
		Log("Init( " + debug + ", " + buildType + ", " + defaultGWStore + ", " + defaultGWSKU + ", " + 
				defaultGWURL + ", " + URL + " )");
		Log("ANotificationManager Version: " + VERSION);
		Log("ANDROID_ID: " + Settings.Secure.getString(gameActivity.getContentResolver(), 
                Settings.Secure.ANDROID_ID));
		
		
		SharedPreferences.Editor editor;
		editor = sprefs.edit();
		if(TRUE_DEBUG)
		{
			editor.putBoolean(SHAREDPREF_KEY_DEBUG, TRUE_DEBUG);
		}
		else
		{
			editor.remove(SHAREDPREF_KEY_DEBUG);
		}
		editor.putString(SHAREDPREF_KEY_BUILD_TYPE, buildType);
		editor.putString(SHAREDPREF_KEY_GW_STORE, defaultGWStore);
		editor.putString(SHAREDPREF_KEY_GW_SKU, defaultGWSKU);
		editor.putString(SHAREDPREF_KEY_GW_URL, defaultGWURL);
		editor.putString("PUSH_URL", ANotificationManager.pushURL);
		
		// Only set the server URL override if one is given
		if((URL != null) && (!URL.equals("")))
		{
			// If getPackageInfo throws, or versionName is null, the catch below still stores the
			// override.
			try
			{
				// The override is ignored on the initial release
				// (version name 1.0.0 or version code up to 100)
				if(gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(),0).versionName.equals("1.0.0") || 
						gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(),0).versionCode <= 100)
				{
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("**********                WARNING                **********");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("Attempted to use URL override on initial release, ignoring.");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
				}
				else
				{
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("**********                WARNING                **********");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("Using legacy URL override.");
					LogError("***********************************************************");
					LogError("***********************************************************");
					LogError("***********************************************************");
					// The override is stored only for builds after the initial release.
					editor.putString(SHAREDPREF_KEY_SERVERURL, URL);
				}
			}
			catch (Exception e) 
			{
				if(DEBUG)
				{
					e.printStackTrace();
				}
				
				// The fixed override is stored whenever the package info cannot be read.
				editor.putString(SHAREDPREF_KEY_SERVERURL, URL);
			}
		}
		else
		{
			editor.remove(SHAREDPREF_KEY_SERVERURL);
		}
		
		// commit writes synchronously, so these values are on disk before the first alarm fires
		// one second later.
		editor.commit();
		
		// Clear any old active notifications that may have not been
		// expunged (ie. App was recently killed by system)
		ClearActiveNotifications();
		
		// Only schedule checks if the notifications are enabled
		if(sprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true))
		{
			// ENABLED defaults to true when it has never been set.
			ScheduleServerChecks();
		}
	}
	
	/**
	 * Schedules the checks against the server infrastructure as defined by the developer.
	 */
	private static void ScheduleServerChecks()
	{
		// Intent matching ignores extras, so the same component and request code give the same
		// PendingIntent. With FLAG_UPDATE_CURRENT, calling this again replaces each alarm instead
		// of adding another.
		Log("ScheduleServerChecks()");
		AlarmManager am = (AlarmManager)gameActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent;
		PendingIntent sender;
		
		//***S3***\\
		intent = new Intent(gameActivity, NotificationReceiver.class);
		intent.putExtra("message", "s3check");
		sender = PendingIntent.getBroadcast(gameActivity, INDEX_S3, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The 1 s, 3 s and 5 s start offsets stagger the first run of each check.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 1000, 
				DEBUG ? DEBUG_S3_CHECK_FREQUENCY : S3_CHECK_FREQUENCY, 
				sender);
		//////////
		
		//***GWALLET***\\
		intent = new Intent(gameActivity, NotificationReceiver.class);
		intent.putExtra("message", "gwalletcheck");
		sender = PendingIntent.getBroadcast(gameActivity, INDEX_GWALLET, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		// A stored GW_FREQUENCY value, in milliseconds, overrides both default intervals.
		long gwalFrequency = sprefs.getLong(SHAREDPREF_KEY_GW_FREQUENCY, 
				DEBUG ? DEBUG_GWALLET_CHECK_FREQUENCY : GWALLET_CHECK_FREQUENCY);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 3000, 
				gwalFrequency, 
				sender);
		//////////
		
		//***GWALLET FREQUENCY***\\
		intent = new Intent(gameActivity, NotificationReceiver.class);
		intent.putExtra("message", "gwalletfrequencycheck");
		sender = PendingIntent.getBroadcast(gameActivity, INDEX_GWALLET_FRQ, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 5000, 
				DEBUG ? DEBUG_GWALLET_FRQ_CHECK_FREQUENCY : GWALLET_FRQ_CHECK_FREQUENCY, 
				sender);
		////////////
	}
	
	/**
	 * Cancels the checks against the server infrastructure as defined by the developer.
	 */
	private static void CancelServerChecks()
	{
		Log("CancelServerChecks()");
		AlarmManager am = (AlarmManager)gameActivity.getSystemService(Context.ALARM_SERVICE);
		// This bare intent carries no extras, yet it still matches the scheduled PendingIntents
		// for cancel, because extras are not compared.
		Intent intent = new Intent(gameActivity, NotificationReceiver.class);
		
		// The legacy code 0 is cancelled as well, although nothing here schedules it.
		am.cancel(PendingIntent.getBroadcast(gameActivity, INDEX_LEGACY, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		am.cancel(PendingIntent.getBroadcast(gameActivity, INDEX_S3, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		am.cancel(PendingIntent.getBroadcast(gameActivity, INDEX_GWALLET, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		am.cancel(PendingIntent.getBroadcast(gameActivity, INDEX_GWALLET_FRQ, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	public static void ClearActiveNotifications()
	{
		Log("ClearActiveNotifications()");
		
		try
		{
			NotificationManager notMgr = (NotificationManager)gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes only notifications posted by this app.
			notMgr.cancelAll();
		}
		catch (Exception e)
		{
		}
		
	}
	
	public static void ClearScheduledNotifications()
	{
		Log("ClearScheduledNotifications()");
		
		try
		{
			// Get sprefs if they are not setup
			if(sprefs == null)
			{
				sprefs = gameActivity.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
			}
			
			// Create shared common alarm manager
			AlarmManager am = (AlarmManager)gameActivity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(gameActivity, NotificationReceiver.class);
			
			// null means nothing was ever logged, and the stored log is then left untouched.
			String rawData = sprefs.getString(SHAREDPREF_KEY_LOG, null);
			
			if(rawData != null)
			{
				// Rebuild the log from the entries that are kept
				String updatedData = "";
				
				// An entry starts with its time and a bar, so a ';' inside a message or url does not end it.
				String[] logElements = rawData.split(";(?=-?\\d+\\||$)");
				
				for(int i = 0; i < logElements.length; i++)
				{
					int index = logElements[i].indexOf("|");
					String requestCode = logElements[i].substring(0, index);
					// The request code is the millisecond time truncated to int. This is the same
					// cast used when scheduling, so the cancel hits the same PendingIntent.
					long reqCode = Long.parseLong(requestCode);
					
					// Disabled, or a notification scheduled by the game
					if((!sprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true)) || (logElements[i].endsWith("game")))
					{
						// When disabled, every logged entry is cancelled. When enabled, only
						// entries ending in "game" are cancelled, and the rest are kept in the
						// log.
						am.cancel(PendingIntent.getBroadcast(gameActivity, (int)reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					}
					
					// Enabled and not scheduled by the game
					else
					{
						updatedData = updatedData + logElements[i] + ";";
					}
				}
				
				SharedPreferences.Editor editor;
				editor = sprefs.edit();
				// If no entries survive, the key is removed rather than stored as an empty string.
				if(updatedData.equals(""))
				{
					editor.remove(SHAREDPREF_KEY_LOG);
				}
				else
				{
					editor.putString(SHAREDPREF_KEY_LOG, updatedData);
				}
				
				editor.commit();
			}
			
			
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Returns the enabled state for the SharePreference as a boolean.
	 * @return
	 */
	public static boolean IsEnabled()
	{
		Log("IsEnabled()");
		
		// Make sure sprefs are setup
		if(sprefs == null)
		{
			sprefs = gameActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		}
		
		Log.d(ANotificationManager.class.getSimpleName(), "IsEnabled() = " + sprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true));
		return sprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true);
	}
	
	/**
	 * Sets the ANotificationManager to be enabled (receiving notifications and doing logging) or disabled
	 * @param enabled
	 */
	public static void SetEnabled(boolean enabled)
	{
		Log("SetEnabled(" + enabled + ")");
		Log.d(ANotificationManager.class.getSimpleName(), "SetEnabled = " + enabled);
		// Make sure sprefs are setup
		if(sprefs == null)
		{
			sprefs = gameActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		}
		
		// A missing ENABLED key counts as enabled.
		boolean wasEnabled = sprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true);
		
		boolean changed = false;
		// The alarms are touched only when the value actually flips. Setting the same value just
		// rewrites the key.
		if(enabled ^ wasEnabled)
		{
			changed = true;
		}
		
		SharedPreferences.Editor editor;
		editor = sprefs.edit();
		editor.putBoolean(SHAREDPREF_KEY_ENABLED, enabled);
		// This commit must happen before ClearScheduledNotifications, which re-reads ENABLED.
		// Seeing false there makes it cancel every logged entry.
		editor.commit();
		
		if(changed)
		{
			if(enabled)
			{
				ScheduleServerChecks();
			}
			else
			{
				CancelServerChecks();
				ClearScheduledNotifications();
			}
		}
	}
	
	/**
	 * Schedules a notification the given number of seconds from now.
	 */
	public static void ScheduleNotificationSecFromNow(int time, String message, String url)
	{
		Log("ScheduleNotificationSecFromNow( " + time + ", " + message + ", " + url + " )");
		
		long currentTime = System.currentTimeMillis();
		// 1000L forces long arithmetic. With int arithmetic, 3,000,000 s would give 3,000,000,000
		// ms and overflow past 2,147,483,647.
		ScheduleNotificationMillisFromEpoch(currentTime + 1000L * time, message, url);
	}
	
	/**
	 * Takes a long representing the scheduleTime in milliseconds from epoch (Jan 1 1970, 00:00:00.000 GMT)
	 * 
	 * @param time
	 * @param message
	 */
	public static void ScheduleNotificationMillisFromEpoch(long scheduleTime, String message, String url)
	{
		Log("ScheduleNotificationMillisFromEpoch( " + scheduleTime + ", " + message + ", " + url + " )");
		// IsEnabled also creates sprefs if needed.
		Log("IsEnabled = " + IsEnabled());
		
		// Only support this if we're enabled
		if(IsEnabled())
		{
			Intent intent = new Intent(gameActivity, NotificationReceiver.class);
			intent.putExtra("time", scheduleTime);
			intent.putExtra("message", message);
			intent.putExtra("url", url);
			intent.putExtra("source", "game");
			
			// The request code is scheduleTime cast to int. Two notifications for the same
			// millisecond share one PendingIntent, so the second replaces the first, while the log
			// keeps both entries.
			PendingIntent sender = PendingIntent.getBroadcast(gameActivity, (int)scheduleTime, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)gameActivity.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, scheduleTime, sender);
			

			
			if(sprefs == null)
			{
				sprefs = gameActivity.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
			}
			
			// New entries are appended to whatever log already exists.
			String log = sprefs.getString(SHAREDPREF_KEY_LOG, "");
			
			log = log + scheduleTime + "|" + message + "|" + url + "|" + "game" + ";";
			
			SharedPreferences.Editor editor;
			editor = sprefs.edit();
			editor.putString(SHAREDPREF_KEY_LOG, log);
			editor.commit();
		}
	}
	
	private static void Log(String log)
	{
	}
	
	private static void LogError(String log)
	{
	}
	
	/////////BEGIN DEBUG STUFF\\\\\\\\\
	private static boolean DEBUG = false;	
	private static boolean TRUE_DEBUG = false;
	/////////END DEBUG STUFF\\\\\\\\\
}
