/*
 * Launches the activity with the default config and prints the screen size, banner, interstitial,
 * ad status and premium state. It then presses BACK and reports whether the process was marked
 * killed.
 */
package ru.dalnoto.razvivashka;

import android.view.KeyEvent;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app under Robolectric with the config server stand-in and prints what it shows:
 * mvn test -Dtest=Start. A run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class Start {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console, so the activity's own logs appear between
		// the printed lines.
		ShadowLog.stream = System.out;
		try {
			razvivashka activity = RazvivashkaTest.launch(ConfigServer.defaultBody());
			System.out.println("== screen: " + AndroidHelper.getScreenSize());
			// adView2 is null when no banner was built, so the id and size are printed only when
			// it exists.
			if (activity.adView2 != null)
				System.out.println("== banner: " + activity.adMobId + ", " + activity.advSize.x
						+ "x" + activity.advSize.y + ", shown: "
						+ activity.adView2.isShown());
			else
				System.out.println("== banner: none");
			System.out.println("== interstitial shown: "
					+ !ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
			System.out.println("== getAdvStatus: " + AndroidHelper.execCommand("getAdvStatus"));
			System.out.println("== premium: " + activity.mIsPremium);
			// Goes through dispatchKeyEvent, the path a real key press takes, rather than
			// onKeyDown.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			System.out.println("== BACK pressed, process ended: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			// Frees the config port even when a step throws.
			ConfigServer.stop();
		}
	}
}
