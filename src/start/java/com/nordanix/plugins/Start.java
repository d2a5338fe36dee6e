/*
 * Resolves the package's launcher activity and builds it through Robolectric. It drains the main
 * looper, walks the view tree for visible text and prints it. It then polls the shadow application
 * for the next started activity and builds that one the same way. Intents with no component are
 * printed and dropped. The loop ends once no intent is pending and five seconds have passed since
 * the last activity opened.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its Android host: taps the launcher icon, lets the chain of
 * activities run (logo, installer, game) and prints each activity that opens with its text on
 * screen. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Robolectric's log goes to stdout, minus the LifecycleMonitor lines.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (!line.contains("LifecycleMonitor")) super.println(line);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match; this throws if no activity answers the launcher intent.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        // Polling goes on until five quiet seconds have passed, so an activity that starts the
        // next one after a delay is still caught.
        long quietUntil = 0;
        while (intent != null || System.currentTimeMillis() < quietUntil) {
            if (intent != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Runs work posted during setup so the screen text is read after it has been
                // applied.
                shadowOf(Looper.getMainLooper()).idle();
                StringBuilder text = new StringBuilder();
                collectText(activity.getWindow().getDecorView(), text);
                System.out.println(">>> opened " + activity.getClass().getName() + (text.length() > 0 ? ", on screen:" + text : ""));
                quietUntil = System.currentTimeMillis() + 5000;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Pops the next recorded start, or null when there is none.
            intent = shadowOf(app).getNextStartedActivity();
            // An implicit intent, such as one that opens a URL, has no class to build, so it is
            // only reported.
            if (intent != null && intent.getComponent() == null) {
                System.out.println(">>> sent " + intent);
                intent = null;
            }
        }
    }

    private static void collectText(View view, StringBuilder out) {
        // isShown skips views that are hidden themselves or under a hidden ancestor; the recursion
        // appends text in depth-first tree order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
