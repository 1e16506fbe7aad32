/*
 * Bridges string-encoded requests to the Android activity held in the static mActivity: opening
 * links, placing and showing the ad view, evaluating screen-coordinate expressions, reading asset
 * audio durations and playing sounds. All static members read mActivity, so an instance must be
 * constructed before any of them is called. Multi-value requests arrive as comma-separated fields.
 * Ad visibility changes are not applied directly but posted as SHOW_ADS or HIDE_ADS to the shared
 * handler. playSoundFile keeps at most one MediaPlayer in player across calls.
 */
package ru.dalnoto.razvivashka;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.io.IOException;

import org.nfunk.jep.JEP;

public class AndroidHelper {

	/**
	 * Set only by the constructor; a later construction replaces it for every static method.
	 */
	static razvivashka mActivity;
	static MediaPlayer player;

	public AndroidHelper(razvivashka activity) {
		mActivity = activity;
	}

	public static void openUri(String uri) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::openUri", uri);
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(uri));
		mActivity.startActivity(myIntent);
	}

	/**
	 * Expects seven fields: gravity spec, left, top, right and bottom margins, scale, show flag;
	 * fewer fields throw ArrayIndexOutOfBoundsException.
	 */
	public static void showAdmob(String value) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::showAdmob", value + " adEnabled:"
					+ mActivity.adEnabled);
		if (mActivity.adView == null)
			return;
		String[] par = value.split(",");
		float scale = Float.parseFloat(par[5]);
		int gravity = 0;
		// The first '|' part sets horizontal gravity and later parts vertical, so "center|bottom"
		// gives CENTER_HORIZONTAL|BOTTOM and "bottom|center" gives BOTTOM|CENTER_VERTICAL.
		String[] pars = par[0].toLowerCase().split("\\|");
		for (int i = 0; i < pars.length; i++) {
			if (pars[i].contains("center"))
				gravity |= (i == 0 ? Gravity.CENTER_HORIZONTAL
						: Gravity.CENTER_VERTICAL);
			if (pars[i].contains("top"))
				gravity |= Gravity.TOP;
			if (pars[i].contains("bottom"))
				gravity |= Gravity.BOTTOM;
			if (pars[i].contains("left"))
				gravity |= Gravity.LEFT;
			if (pars[i].contains("right"))
				gravity |= Gravity.RIGHT;
		}
		// Only the exact flag "1" shows the ad, and only while adEnabled holds; any other flag
		// value hides it.
		boolean show = par[6].compareTo("1") == 0 && mActivity.adEnabled;
		int left = Integer.parseInt(par[1]);
		int top = Integer.parseInt(par[2]);
		int right = Integer.parseInt(par[3]);
		int bottom = Integer.parseInt(par[4]);
		// changeMargin2 takes the margins as top, right, bottom, left, not in the field order of
		// value.
		mActivity.changeMargin2(gravity, top, right, bottom, left, scale);
		if (show) {
			handler.sendEmptyMessage(SHOW_ADS);
		} else
			handler.sendEmptyMessage(HIDE_ADS);
	}

	/**
	 * Evaluates the first two fields with JEP after replacing keywords with pixel numbers. On an
	 * 800x480 screen with a 320x50 ad, "center-width/2" for x becomes "400-320/2" = 240. Fields
	 * past the second are ignored, and a missing second field leaves y at 0.
	 */
	public static CPoint calcCoords(String value) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::calcCoords", value);
		CPoint ss = mActivity.getScreenSize();
		CPoint xy = new CPoint();
		String[] par = value.split(",");
		JEP jep = new JEP();
		for (int i = 0; i < par.length; i++) {
			if (i >= 2)
				break;
			String expr = par[i];
			// Only "center" depends on the axis; "bottom" and "right" always become the height and
			// width whichever field is being parsed.
			expr = expr
					.replace(
							"center",
							String.format(
									"%d",
									i == 0 ? ss.x / 2
											: ss.y / 2));
			expr = expr
					.replace(
							"bottom",
							String.format(
									"%d",
									ss.y));
			expr = expr.replace("top", "0");
			expr = expr.replace("left", "0");
			expr = expr
					.replace(
							"right",
							String.format(
									"%d",
									ss.x));
			expr = expr.replace(
					"width",
					String.format(
							"%d",
							mActivity.advSize.x));
			expr = expr.replace(
					"height",
					String.format(
							"%d",
							mActivity.advSize.y));
			jep.parseExpression(expr);
			// The double result is truncated toward zero, so 240.9 gives 240.
			int result = (int) jep.getValue();
			if (i == 0)
				xy.x = result;
			else
				xy.y = result;
		}
		return xy;
	}

	/**
	 * Returns the duration in milliseconds as reported by MediaPlayer, or 0 if the asset cannot be
	 * opened or prepared; the temporary player is released in every case.
	 */
	public static int getMp3Duration(String value) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::getMp3Duration", value);
		int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor descriptor = mActivity.getAssets().openFd(value);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			mediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mediaPlayer.release();
		}
		return duration;
	}

	public static String getScreenSize() {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::getScreenSize", "");
		CPoint ss = mActivity.getScreenSize();
		// For example "800x480".
		return String.format("%dx%d", ss.x, ss.y);
	}

	/**
	 * Expects "asset,volume,loop" with volume applied to both channels; the fields are parsed
	 * before the try, so bad numbers throw to the caller.
	 */
	public static void playSoundFile(String value) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::playSoundFile", value);
		String[] par = value.split(",");
		final float vol = Float.parseFloat(par[1]);
		// the third field is the loop flag: 1 loops
		final boolean loop = Integer.parseInt(par[2]) == 1;
		try {
			// The previous player is released before a new one replaces it; one still playing is
			// stopped first.
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				player.release();
				player = null;
			}
			AssetFileDescriptor descriptor = mActivity.getAssets().openFd(
					par[0]);
			player = new MediaPlayer();
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
			// Playback starts here, so looping and volume are set before start.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(loop);
					mp.setVolume(vol, vol);
					mp.start();
				}
			});
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Commands match case-insensitively; unrecognised or action-only commands return value
	 * unchanged, while "getAdvStatus" returns "1" or "0".
	 */
	public static String execCommand(String value) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper::execCommand", value);
		String s = value;
		if (value.compareToIgnoreCase("stopadv") == 0)
			mActivity.onBuyButtonClicked(null);
		if (value.compareToIgnoreCase("getAdvStatus") == 0) {
			s = (mActivity.adEnabled ? "1" : "0");
		}
		if (value.compareToIgnoreCase("getCurLang") == 0) {
			s = mActivity.getString(R.string.lang);
		}
		if (value.compareToIgnoreCase("immersiveMode") == 0) {
			mActivity.hideSystemUI();
		}
		return s;
	}

	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler() {

		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			if (BuildConfig.DEBUG)
				Log.d("AndroidHelper", "call handleMessage " + msg.what);
			switch (msg.what) {
			case SHOW_ADS:
				mActivity.adView.setVisibility(View.VISIBLE);
				break;
			case HIDE_ADS:
				mActivity.changeMargin2(Gravity.TOP, -500, 0, 0, 0, 1);
				mActivity.adView.setVisibility(View.GONE);
				try {
					mActivity.adView.setScaleX(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	public static final int SHOW_ADS = 1;
	public static final int HIDE_ADS = 0;

	/**
	 * Clearing adEnabled makes later showAdmob calls hide the ad whatever their flag.
	 */
	public static void hideAdvs(boolean load) {
		if (BuildConfig.DEBUG)
			Log.d("AndroidHelper", "call hideAdvs");
		mActivity.adEnabled = false;
		if (load)
			mActivity.makeNativeCall("test1");
	}
}
