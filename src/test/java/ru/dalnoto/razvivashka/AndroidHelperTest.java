/*
 * Exercises AndroidHelper's static calls against an activity that each test launches anew with the
 * default config on an 800x480 dp screen. Calls that post work to the UI thread are followed by
 * idle() before their effects are asserted. The tests read the helper's static player and the
 * activity's fields directly.
 */
package ru.dalnoto.razvivashka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import configserver.ConfigServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AndroidHelper's calls as the native game makes them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class AndroidHelperTest {
	/**
	 * Length in milliseconds that the provider reports for every source; the sound test advances
	 * the clock by exactly this much to let a one-shot sound finish.
	 */
	static final int DURATION = 1500;
	razvivashka activity;

	@Before
	public void start() throws Exception {
		// the host's media info: every sound lasts DURATION ms
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		activity = RazvivashkaTest.launch(ConfigServer.defaultBody());
	}

	/**
	 * Runs the tasks already queued on the main looper without advancing the clock, so posted UI
	 * work lands but timed events such as playback completion do not.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openUriStartsViewIntent() {
		AndroidHelper.openUri("https://example.org/game");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/game"), started.getData());
	}

	@Test
	public void showAdmobPlacesBanner() {
		// The fields pair with the asserts below: gravity, then left, top, right and bottom
		// margins, scale, and a show flag.
		AndroidHelper.showAdmob("center|bottom,10,20,30,40,0.5,1");
		idle();

		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, activity.adView.getGravity());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) activity.adView
				.getLayoutParams();
		assertEquals(10, margins.leftMargin);
		assertEquals(20, margins.topMargin);
		assertEquals(30, margins.rightMargin);
		assertEquals(40, margins.bottomMargin);
		assertEquals(0.5f, activity.adView.getScaleX(), 0);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		// A non-null animation is what marks that the show path ran.
		assertTrue(activity.adView.getAnimation() != null);
	}

	@Test
	public void showAdmobHidesWhenNotShownOrAdsDisabled() throws Exception {
		// A show flag of 0 hides the banner whatever the other fields say: GONE, scale 0, top
		// margin -500.
		AndroidHelper.showAdmob("top,0,0,0,0,1,0");
		idle();
		assertEquals(View.GONE, activity.adView.getVisibility());
		assertEquals(0f, activity.adView.getScaleX(), 0);
		assertEquals(-500, ((ViewGroup.MarginLayoutParams) activity.adView.getLayoutParams()).topMargin);

		// Forced visible first, so GONE afterwards can only come from the call below finding ads
		// turned off by hideAdvs(false).
		activity.adView.setVisibility(View.VISIBLE);
		AndroidHelper.hideAdvs(false);
		AndroidHelper.showAdmob("top,0,0,0,0,1,1");
		idle();
		assertEquals(View.GONE, activity.adView.getVisibility());

		// No banner is built here, so the test passes only if showAdmob handles the null adView
		// without throwing.
		razvivashka noBanner = RazvivashkaTest.launch(RazvivashkaTest.config("enableAdMob", false));
		AndroidHelper.showAdmob("top,0,0,0,0,1,1");
		idle();
		assertNull(noBanner.adView);
	}

	@Test
	public void calcCoordsComputesPixels() {
		// The expected numbers fit the 800x480 screen and the 320x50 banner chosen at this size: x
		// = 400 - 320/2 = 240, y = 480 - 50 = 430.
		CPoint xy = AndroidHelper.calcCoords("center-width/2,bottom-height");

		assertEquals(240, xy.x);
		assertEquals(430, xy.y);
	}

	@Test
	public void mp3DurationFromHostOrZero() {
		assertEquals(DURATION, AndroidHelper.getMp3Duration("silence.mp3"));
		assertEquals(0, AndroidHelper.getMp3Duration("missing.mp3"));
	}

	@Test
	public void screenSizeInPixels() {
		// Density is 1 at these qualifiers, so dp and pixels coincide.
		assertEquals("800x480", AndroidHelper.getScreenSize());
	}

	@Test
	public void playSoundFileLoopsAndReplacesPlayingSound() {
		// Arguments are the file, the volume and the loop flag: half volume, looping.
		AndroidHelper.playSoundFile("silence.mp3,0.5,1");
		idle();
		MediaPlayer first = AndroidHelper.player;
		assertTrue(first.isPlaying());
		assertTrue(first.isLooping());
		assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);

		AndroidHelper.playSoundFile("silence.mp3,1,0");
		idle();
		// The previous player must be released (END), not just stopped, and a new MediaPlayer
		// takes its place.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertNotSame(first, AndroidHelper.player);
		assertTrue(AndroidHelper.player.isPlaying());
		assertFalse(AndroidHelper.player.isLooping());

		MediaPlayer second = AndroidHelper.player;
		// No idle() before the check: the current player is released within the call even when the
		// new file cannot be played.
		AndroidHelper.playSoundFile("missing.mp3,1,0");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

		// a sound that has played out is released too when the next one starts
		AndroidHelper.playSoundFile("silence.mp3,1,0");
		idle();
		MediaPlayer played = AndroidHelper.player;
		// Advances the clock by the sound's length, so the non-looping playback completes on its
		// own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertFalse(played.isPlaying());
		AndroidHelper.playSoundFile("silence.mp3,1,0");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
	}

	@Test
	public void execCommandAnswersIgnoringCase() {
		// The two spellings check the case-insensitive match; "1" turning to "0" shows
		// getAdvStatus follows hideAdvs. An unknown command comes back unchanged.
		assertEquals("1", AndroidHelper.execCommand("GETADVSTATUS"));
		AndroidHelper.hideAdvs(false);
		assertEquals("0", AndroidHelper.execCommand("getAdvStatus"));
		assertEquals("en", AndroidHelper.execCommand("getCurLang"));
		assertEquals("Something", AndroidHelper.execCommand("Something"));

		AndroidHelper.execCommand("immersiveMode");
		idle();
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Only the three immersive bits are compared, since other flags such as LOW_PROFILE are
		// set at start.
		assertEquals(immersive,
				activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
	}

	@Test
	@Config(qualifiers = "ru")
	public void curLangFollowsLocale() {
		assertEquals("ru", AndroidHelper.execCommand("getCurLang"));
	}
}
