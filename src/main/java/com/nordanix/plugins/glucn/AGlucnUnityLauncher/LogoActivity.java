/*
 * Shows one full-screen, landscape logo image taken from a drawable resource, then after a fixed
 * delay starts the game activity and finishes itself. Both names arrive as intent extras set by
 * GlucnActivity; either one missing, or a logo name with no matching drawable, throws during
 * onCreate. The switch to the game activity runs on a background thread that sleeps first, reading
 * the game activity name from a static field filled in onCreate.
 */
package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LogoActivity extends Activity {
	/**
	 * Delay in milliseconds passed to Thread.sleep before the game activity is started, so the
	 * logo shows for about one second.
	 */
	private static final int LogoSplashScreenDelay	= 1000;

	private static final String INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME	= "GameActivityName";
	private static final String INTENT_EXTRA_LOGO_IMAGE_FILE_NAME	= "LogoImageFileName";

	/**
	 * Static so the anonymous thread can read the name set in onCreate; a later onCreate
	 * overwrites both values.
	 */
	private static String gameActivityName = null;
	private static String logoImageFileName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		logoImageFileName = intent.getStringExtra(INTENT_EXTRA_LOGO_IMAGE_FILE_NAME);
		if (logoImageFileName == null) {
			throw new RuntimeException("LogoActivity.onCreate: logoImageFileName is null.");
		}

		gameActivityName = intent.getStringExtra(INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME);
		if (gameActivityName == null) {
			throw new RuntimeException("LogoActivity.onCreate: nextActivityName is null.");
		}

    	// Removing the title bar...
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getIdentifier returns 0 when no drawable with that name exists in this package, for
        // example a logo name given with a file extension such as "logo.png" rather than "logo".
        int identifier = getApplicationContext().getResources().getIdentifier(logoImageFileName, "drawable", getPackageName());
        if (identifier == 0) {
        	throw new RuntimeException("LogoActivity.onCreate: cannot find image resource '" + logoImageFileName + "'.");
        }

        final LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(identifier);
        linearLayout.addView(imageView);

        // Setting the content view after requestWindowFeature matters, because Android requires
        // window features to be requested before any content is set.
        setContentView(linearLayout);

        // Setting it Full Screen...
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Force the orientation to landscape on all screen sizes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// If the sleep is interrupted, the catch below does nothing, so no game
					// activity is started and this activity is not finished.
					sleep(LogoSplashScreenDelay);

					Intent unityIntent = new Intent();
					// gameActivityName must be a full class name inside this application's
					// package; if it is not registered, the ActivityNotFoundException is rethrown
					// as a RuntimeException on this background thread.
					unityIntent.setClassName(getApplicationContext(), gameActivityName);
					startActivity(unityIntent);

					finish();
				} catch (InterruptedException ex) {

				} catch (ActivityNotFoundException ex) {
					throw new RuntimeException("LogoActivity: Specified activity '" + gameActivityName + "' not found.");
				}
			}
		};

		thread.start();
	}
	
	@Override  
	protected void onResume()
	{  
	    // Landscape is requested again before super.onResume so the lock holds each time the
	    // activity comes back to the foreground.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    super.onResume();
	} 
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {

        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
            
        }
    }
}
