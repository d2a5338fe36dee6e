package com.nordanix.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Receives every alarm ANotificationManager sets: the game's notifications (extra "source" is
 * "game") and the three repeating server checks (extra "message" is "s3check", "gwalletcheck" or
 * "gwalletfrequencycheck"). The files fetched by the checks are java.util.Properties texts.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		final SharedPreferences sprefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
		if(!sprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true))
		{
			return;
		}
		
		final String message = intent.getStringExtra("message");
		if("game".equals(intent.getStringExtra("source")))
		{
			// The id is the alarm's request code
			ShowNotification(context, (int)intent.getLongExtra("time", 0), message, intent.getStringExtra("url"));
			return;
		}
		
		// The checks go to the network, which must not happen on the main thread
		final PendingResult result = goAsync();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Check(context, sprefs, message);
				}
				catch (Exception e)
				{
					// A failed fetch leaves the stored state as it was
				}
				finally
				{
					result.finish();
				}
			}
		}.start();
	}
	
	private static void Check(Context context, SharedPreferences sprefs, String check) throws IOException
	{
		if(check.equals("s3check"))
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(sprefs.getString("PUSH_URL", "")).openConnection();
			Properties file = Fetch(conn);
			if(conn.getLastModified() != sprefs.getLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, 0))
			{
				ShowNotification(context, ANotificationManager.INDEX_S3, file.getProperty("message"), file.getProperty("url"));
				sprefs.edit().putLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, conn.getLastModified()).commit();
			}
			return;
		}
		
		// Both gwallet checks fetch the same file
		String gwURL = sprefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_URL, "");
		HttpURLConnection conn = (HttpURLConnection)new URL(gwURL + (gwURL.contains("?") ? "&" : "?") 
				+ "store=" + URLEncoder.encode(sprefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_STORE, ""), "UTF-8")
				+ "&sku=" + URLEncoder.encode(sprefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_SKU, ""), "UTF-8")).openConnection();
		Properties file = Fetch(conn);
		if(check.equals("gwalletcheck"))
		{
			if(conn.getLastModified() != sprefs.getLong(ANotificationManager.SHAREDPREF_KEY_GW_LAST_UPDATE, 0))
			{
				ShowNotification(context, ANotificationManager.INDEX_GWALLET, file.getProperty("message"), file.getProperty("url"));
				sprefs.edit().putLong(ANotificationManager.SHAREDPREF_KEY_GW_LAST_UPDATE, conn.getLastModified()).commit();
			}
		}
		else if(check.equals("gwalletfrequencycheck"))
		{
			// In milliseconds; ScheduleServerChecks reads it on the next Init
			long frequency = Long.parseLong(file.getProperty("frequency").trim());
			sprefs.edit().putLong(ANotificationManager.SHAREDPREF_KEY_GW_FREQUENCY, frequency).commit();
		}
	}
	
	private static Properties Fetch(HttpURLConnection conn) throws IOException
	{
		Properties file = new Properties();
		InputStream in = conn.getInputStream();
		try
		{
			file.load(new InputStreamReader(in, "UTF-8"));
		}
		finally
		{
			in.close();
		}
		return file;
	}
	
	/**
	 * Posts a notification titled with the app's name. A tap opens url when it is not empty, else
	 * starts the app.
	 */
	private static void ShowNotification(Context context, int id, String message, String url)
	{
		Intent tap;
		if(!TextUtils.isEmpty(url))
		{
			tap = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		else
		{
			tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()))
				.setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true);
		NotificationManager notMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notMgr.notify(id, builder.build());
	}
}
