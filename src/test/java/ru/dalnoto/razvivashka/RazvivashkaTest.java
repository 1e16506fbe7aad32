package ru.dalnoto.razvivashka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 4: the activity as Robolectric starts it, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class RazvivashkaTest {

	/**
	 * Serves body as the config (null: the server is down), starts the activity and runs the
	 * main looper until the config thread's work has landed (1 s at most).
	 */
	static razvivashka launch(String body) throws Exception {
		if (body == null)
			ConfigServer.stop();
		else
			ConfigServer.serve(RuntimeEnvironment.getApplication().getString(R.string.extra_config),
					body);
		razvivashka activity = Robolectric.buildActivity(razvivashka.class).setup().get();
		for (int i = 0; i < 100 && activity.adView == null && activity.adEnabled; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static String config(String key, Object value) throws Exception {
		return new JSONObject(ConfigServer.defaultBody()).put(key, value).toString();
	}

	@Test
	public void startShowsBannerAndInterstitialFromServedConfig() throws Exception {
		JSONObject served = new JSONObject(ConfigServer.defaultBody());
		razvivashka activity = launch(served.toString());

		assertSame(activity, AndroidHelper.mActivity);
		assertEquals(served.getString("adMobID"), activity.adMobId);
		assertSame(activity.adView, activity.adView2.getParent());
		assertTrue(activity.adView2.isShown());
		assertEquals(320, activity.advSize.x);
		assertEquals(50, activity.advSize.y);
		assertEquals("shown " + served.getString("interstitialID"),
				ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
	}
}
