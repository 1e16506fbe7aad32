/*
 * Starts the activity under Robolectric against a local HTTP config server and checks ad setup,
 * the premium purchase and key handling. launch serves a body, or stops the server, builds the
 * activity, and settle polls the main looper while the config thread finishes. Billing goes
 * through IabHelper, whose static paid SKU a test may set and the @After method clears.
 */
package ru.dalnoto.razvivashka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import ru.dalnoto.razvivashka.util.IabHelper;

/** The activity as Robolectric starts it, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class RazvivashkaTest {

	/**
	 * Serves body as the config (null: the server is down), starts the activity and runs the
	 * main looper until the config thread's work has landed.
	 */
	static razvivashka launch(String body) throws Exception {
		// A null body stops the server, so the activity's config request fails. Otherwise serve
		// swaps the body in, starting the server only if it is down.
		if (body == null)
			ConfigServer.stop();
		else
			ConfigServer.serve(RuntimeEnvironment.getApplication().getString(R.string.extra_config),
					body);
		razvivashka activity = Robolectric.buildActivity(razvivashka.class).setup().get();
		// Holds once the banner exists or ads are off. When the config never arrives neither
		// happens, and launch waits the full second.
		settle(() -> activity.adView != null || !activity.adEnabled);
		return activity;
	}

	/** Runs the main looper until landed holds, 1 s at most. */
	static void settle(BooleanSupplier landed) throws InterruptedException {
		// Sleeping gives the config thread time to post its results, and idle then runs them. At
		// most 100 rounds of 10 ms cap the wait near one second. The loop never fails by itself,
		// so the caller's asserts decide.
		for (int i = 0; i < 100 && !landed.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The default config with one key overwritten or added, for example enableAdMob set to false.
	 */
	static String config(String key, Object value) throws Exception {
		return new JSONObject(ConfigServer.defaultBody()).put(key, value).toString();
	}

	@After
	public void unpaid() {
		// paidSku is static, so without this reset a paid test would leave later launches premium.
		IabHelper.setPaidSku(null);
	}

	@Test
	public void startShowsBannerAndInterstitialFromServedConfig() throws Exception {
		JSONObject served = new JSONObject(ConfigServer.defaultBody());
		razvivashka activity = launch(served.toString());

		assertSame(activity, AndroidHelper.mActivity);
		assertEquals(served.getString("adMobID"), activity.adMobId);
		assertSame(activity.findViewById(android.R.id.content), activity.adView.getParent());
		assertSame(activity.adView, activity.adView2.getParent());
		assertTrue(activity.adView2.isShown());
		// At 800 dp wide the 320x50 banner is picked; wideScreenGetsLeaderboard shows 1280 dp gets
		// 728x90.
		assertEquals(320, activity.advSize.x);
		assertEquals(50, activity.advSize.y);
		// InterstitialAd.show logs "shown <unit id>", so the first log line proves the configured
		// interstitial was shown.
		assertEquals("shown " + served.getString("interstitialID"),
				ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void wideScreenGetsLeaderboard() throws Exception {
		razvivashka activity = launch(ConfigServer.defaultBody());

		assertEquals(728, activity.advSize.x);
		assertEquals(90, activity.advSize.y);
	}

	@Test
	public void interstitialOffInConfigShowsBannerOnly() throws Exception {
		razvivashka activity = launch(config("enableAdInterstitial", false));

		assertTrue(activity.adView2.isShown());
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}

	@Test
	public void adMobOffInConfigDisablesAds() throws Exception {
		razvivashka activity = launch(config("enableAdMob", false));

		assertFalse(activity.adEnabled);
		assertEquals("0", AndroidHelper.execCommand("getAdvStatus"));
		assertNull(activity.adView);
	}

	@Test
	public void unreachableOrBrokenConfigLeavesNoAdsAndAppRuns() throws Exception {
		// Two launches in one test: null stops the server, then "not json" restarts it with an
		// unparsable body. Both must leave ads enabled, no banner and the activity running.
		for (String body : new String[] { null, "not json" }) {
			razvivashka activity = launch(body);

			assertNull(activity.adView);
			assertTrue(activity.adEnabled);
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void slowConfigHostHoldsUpNoStart() throws Exception {
		// Frees the config address so slowHost can bind the same host and port.
		ConfigServer.stop();
		URI address = URI.create(RuntimeEnvironment.getApplication().getString(R.string.extra_config));
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer slowHost = HttpServer.create(
				new InetSocketAddress(address.getHost(), address.getPort()), 0);
		slowHost.createContext(address.getPath(), exchange -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answered.set(true);
			byte[] body = ConfigServer.defaultBody().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slowHost.start();
		try {
			razvivashka activity = Robolectric.buildActivity(razvivashka.class).setup().get();
			// setup() has returned while the host still holds its answer, so starting the activity
			// does not wait for the config.
			assertFalse(answered.get());
			release.countDown();
			// If the banner never lands, adView2 stays null and the next line throws.
			settle(() -> activity.adView != null);
			assertTrue(activity.adView2.isShown());
		} finally {
			slowHost.stop(0);
		}
	}

	@Test
	public void premiumCheckAtStart() throws Exception {
		razvivashka unpaid = launch(ConfigServer.defaultBody());
		assertFalse(unpaid.mIsPremium);
		assertTrue(unpaid.adEnabled);

		// Drops the first launch's interstitial log, so the check below sees only the paid launch.
		ShadowLog.clear();
		IabHelper.setPaidSku(razvivashka.SKU_PREMIUM);
		razvivashka paid = launch(ConfigServer.defaultBody());
		// launch returns as soon as adEnabled is false, which a paid start reaches early. This
		// keeps waiting for the banner before checking that no interstitial was logged.
		settle(() -> paid.adView != null);
		assertTrue(paid.mIsPremium);
		assertFalse(paid.adEnabled);
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
	}

	/** The game's "stopadv": the purchase screen is started, and the store answers RESULT_OK. */
	static void buyThroughStore(razvivashka activity) {
		AndroidHelper.execCommand("stopadv");
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		// IabHelper ignores results whose request code differs from the one the flow was started
		// with.
		assertEquals(razvivashka.RC_REQUEST, store.requestCode);
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void buyPremiumUnpaidChangesNothing() throws Exception {
		razvivashka activity = launch(ConfigServer.defaultBody());
		buyThroughStore(activity);

		// IabHelper answers an unpaid SKU with a failure, which the activity logs; no thanks
		// dialog appears.
		assertTrue(ShadowLog.getLogsForTag(razvivashka.APPNAME).stream()
				.anyMatch(log -> log.msg.contains("Error purchasing")));
		assertFalse(activity.mIsPremium);
		assertTrue(activity.adEnabled);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buyPremiumPaidThanksAndDisablesAds() throws Exception {
		razvivashka activity = launch(ConfigServer.defaultBody());
		// Set after launch, so the startup inventory was empty and premium can come only from this
		// purchase.
		IabHelper.setPaidSku(razvivashka.SKU_PREMIUM);
		buyThroughStore(activity);

		assertEquals(activity.getString(R.string.msgThanks),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(activity.mIsPremium);
		assertFalse(activity.adEnabled);
	}

	@Test
	public void keysReachGameAndBackEndsProcess() throws Exception {
		razvivashka activity = launch(ConfigServer.defaultBody());
		int pid = android.os.Process.myPid();

		// An ordinary key must not end the process. BACK does, and ShadowProcess records it
		// instead of ending the JVM.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(ShadowProcess.wasKilled(pid));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(pid));
	}
}
