/*
 * Runs a Cocos2d-x game activity that loads the native "game" library, keeps the system bars in
 * low-profile mode, shows AdMob banner and interstitial ads, and sells one "premium" item through
 * in-app billing. In onCreate a background thread fetches a JSON config from a URL and, on the UI
 * thread, calls showAdMob, which builds the interstitial and a banner inside the adView wrapper.
 * Billing setup then queries the inventory, and a purchase returns through onActivityResult to
 * mPurchaseFinishedListener. Both billing paths set mIsPremium, which stops later interstitials
 * from showing. changeMargin2 needs adView, so it only works after showAdMob has run.
 */
package ru.dalnoto.razvivashka;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.razvivashka.util.IabHelper;
import ru.dalnoto.razvivashka.util.IabResult;
import ru.dalnoto.razvivashka.util.Inventory;
import ru.dalnoto.razvivashka.util.Purchase;

public class razvivashka extends Cocos2dxActivity {
	final static String APPNAME = "RAZVIVASHKA";
	final static boolean ENABLE_IMMERSIVE = false;
	/**
	 * Billing helper for the purchase and inventory calls. Every billing callback checks it for
	 * null before using it.
	 */
	IabHelper myHelper;
	public AndroidHelper mHelper;

	static {
		// If the library fails to load, the error is only printed, so a later call to
		// makeNativeCall throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("game");
		} catch (UnsatisfiedLinkError ule) {
			ule.printStackTrace();
		}
	}

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// SKUs for our products
	static final String SKU_PREMIUM = "premium";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Starts as the string resource set in onCreate and is replaced by the config's "adMobID".
	 * adMobId2 is only ever set from "interstitialID", so it stays null until the config has been
	 * read.
	 */
	public String adMobId;
	public String adMobId2;

	/**
	 * adView is the RelativeLayout wrapper that holds the banner adView2. Both stay null until
	 * showAdMob runs.
	 */
	public RelativeLayout adView;
	public AdView adView2;

	public boolean adEnabled = true;
	/**
	 * Filled in showAdMob with the chosen AdSize's width and height, and returned by advSize().
	 */
	public CPoint advSize = new CPoint();
	/**
	 * Written on the config thread from "enableAdInterstitial" (default true) before showAdMob is
	 * posted. It decides whether showAdMob also requests an interstitial.
	 */
	public boolean adEnabled2 = true;
	private View mDecorView;

	public Timer timer = new Timer();
	final Handler handler = new Handler();

	@SuppressLint("NewApi")
	public void hideSystemUI() {
		Log.d(APPNAME, "call hideSystemUI");
		// IMMERSIVE_STICKY only exists from KitKat on. The flags are set through runOnUiThread so
		// that the view is changed on the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mDecorView = getWindow().getDecorView();
			runOnUiThread(new Runnable() {
				public void run() {
					mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	public void showSystemUI() {
		Log.d(APPNAME, "call showSystemUI");
	}

	@Override
	protected void onPause() {
		Log.d(APPNAME, "call onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(APPNAME, "call onResume");
		// Low-profile mode is applied again on every resume, before super.onResume, and not only
		// in onCreate.
		setLowProfile();
		super.onResume();
	}

	@SuppressLint("NewApi")
	public void setLowProfile() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View decorView = getWindow().getDecorView();

			// Each setSystemUiVisibility call replaces the whole flag set, so after these three
			// calls only LOW_PROFILE is in effect.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(APPNAME, "call onCreate");
		super.onCreate(savedInstanceState);

		Log.d(APPNAME, "SDK VER:" + Build.VERSION.SDK_INT);

		mHelper = new AndroidHelper(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// hide system ui
		setLowProfile();

		adMobId = getString(R.string.admob_publisher_id);

		// The config is fetched on its own thread because getExtraConfig blocks on a network
		// stream. If the fetch fails, it returns "", new JSONObject("") throws JSONException, and
		// no ads are set up. The same happens when "adMobID" or "interstitialID" is missing, since
		// getString throws.
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String ecfg = getExtraConfig();
				try {
					final JSONObject jo = new JSONObject(ecfg);
					adEnabled2 = jo.optBoolean("enableAdInterstitial", true);
					if (jo.optBoolean("enableAdMob", true)) {
						adMobId = jo.getString("adMobID");
						adMobId2 = jo.getString("interstitialID");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAdMob();
							}
						});
					} else {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adEnabled = false;
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		myThread.start();

		String base64EncodedPublicKey = getString(R.string.pubKey);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(APPNAME, "Creating IAB helper.");
		// The public key comes from resources and is passed to the helper to verify purchase
		// signatures.
		myHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		myHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(APPNAME, "Starting setup.");
		try {

			// When setup succeeds, it chains into queryInventoryAsync. If startSetup throws
			// synchronously, the exception is printed and the inventory is never queried.
			myHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(APPNAME, "Setup finished.");

					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (myHelper == null)
						return;

					// IAB is fully set up. Now, let's get an inventory of stuff
					// we
					// own.
					Log.d(APPNAME, "Setup successful. Querying inventory.");
					myHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// end onCreate()

	// IAB methods
	// User clicked the buy button
	public void onBuyButtonClicked(View v) {
		Log.d(APPNAME, "Buy button clicked.");
		// Sent as the developer payload of the purchase.
		String mpl = "test";

		// launch the premium purchase UI flow.
		// We will be notified of completion via
		// mPurchaseFinishedListener
		try {
			// The result comes back to onActivityResult with RC_REQUEST and is then delivered to
			// mPurchaseFinishedListener.
			myHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
					mPurchaseFinishedListener, mpl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(APPNAME, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (myHelper == null)
			return;

		// Let the billing helper handle its own purchase results first
		if (!myHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(APPNAME, "onActivityResult handled by IABUtil.");
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(APPNAME, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (myHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(APPNAME, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			// Premium requires three things: a "premium" purchase is present, the payload check
			// passes, and the purchase state is 0. For example, an owned premium item in state 0
			// sets mIsPremium to true and calls hideAdvs(false).
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase) && premiumPurchase
					.getPurchaseState() == 0);
			if (mIsPremium == true) {
				AndroidHelper.hideAdvs(false);
			}

			Log.d(APPNAME, "User is "
					+ (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(APPNAME, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (myHelper == null)
				return;

			// On a failure or a null purchase the error is only logged, and mIsPremium keeps its
			// earlier value.
			if (result.isFailure() || purchase == null) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(APPNAME, "Purchase successful.");

			// Setting mIsPremium here makes displayInterstitial skip every later interstitial in
			// this session.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				Log.d(APPNAME, "Purchase is premium upgrade. Congratulating user.");
				alert(getString(R.string.msgThanks));
				mIsPremium = true;
				AndroidHelper.hideAdvs(true);
			}
		}

	};

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Logs the outcome, and on failure passes the result to complain.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(APPNAME, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (myHelper == null)
				return;

			if (result.isSuccess()) {
				Log.d(APPNAME, "Consumption successful. Provisioning.");

			} else {
				complain("Error while consuming: " + result);
			}

			Log.d(APPNAME, "End consumption flow.");
		}
	};

	/**
	 * Shows a dialog with one OK button. Because the button's listener is null, pressing it just
	 * dismisses the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(APPNAME, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void complain(String message) {
		// Only writes an error log; the user sees nothing.
		Log.e(APPNAME, "**** TrivialDrive Error: " + message);
	}

	public native String makeNativeCall(String data);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(APPNAME,
				String.format("call onKeyDown keyCode:%d", keyCode));

		// ENABLE_IMMERSIVE is the constant false, so every key press sends "test1" to native code.
		if (!ENABLE_IMMERSIVE) {
			makeNativeCall("test1");
		}

		// Back kills the process at once, so for that key the call to super.onKeyDown is never
		// reached in practice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Downloads the URL held in the extra_config resource and joins its lines with no separators.
	 * On any exception it returns whatever was read so far, which may be "". The call blocks, so
	 * it must run off the UI thread, as onCreate does.
	 */
	public String getExtraConfig() {
		Log.d(APPNAME, "call getExtraConfig");
		StringBuffer result = new StringBuffer();
		try {

			URL jsonUrl = new URL(getString(R.string.extra_config));
			InputStreamReader isr = new InputStreamReader(jsonUrl.openStream());
			BufferedReader in = new BufferedReader(isr);
			try {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					result.append(inputLine);
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result.toString();
	}

	private InterstitialAd interstitial;

	public void showInterstitialAd() {
		Log.d(APPNAME, "call showInterstitialAd");

		// A new InterstitialAd replaces the field on every call. Its onAdLoaded listener shows the
		// ad as soon as it has loaded, and it uses adMobId2, which the config must already have
		// set.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(adMobId2);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(APPNAME, "call interstitial.onAdLoaded");
				displayInterstitial();
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

	}

	public void displayInterstitial() {
		Log.d(APPNAME, "call displayInterstitial");
		// Premium users are never shown the ad. isLoaded guards against showing an ad that has not
		// finished loading.
		if (!mIsPremium && interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	public void showAdMob() {
		Log.d(APPNAME, "call showAdMob");
		if (adMobId != null) {

			if (adEnabled2) {
				showInterstitialAd();
			}

			// ================================
			AdSize size;

			// The choice uses the screen width in raw pixels. For example, a width of 1080 picks
			// LEADERBOARD (728x90), while 720 picks BANNER (320x50).
			CPoint p = getScreenSize();
			if (p.x > 1000) {
				size = AdSize.LEADERBOARD;
			} else {
				size = AdSize.BANNER;
			}

			// google started ads ...
			adView2 = new AdView(this);
			adView2.setAdSize(size);
			adView2.setAdUnitId(adMobId);

			// The banner is made visible when it loads, and the wrapper's relayout is posted to
			// the UI thread.
			adView2.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(APPNAME, "adView2.onAdLoaded");
					super.onAdLoaded();
					adView2.setVisibility(View.VISIBLE);
					runOnUiThread(new Runnable() {
						public void run() {
							adView.requestLayout();
						}
					});
				}
			});

			// The wrapper fills its parent. The second setGravity call overrides CENTER, so the
			// banner sits at the bottom, centred horizontally.
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			// инициализируем представление
			adView = new RelativeLayout(this);
			adView.setGravity(Gravity.CENTER);
			adView.addView(adView2);
			adView.setLayoutParams(adParams);
			adView.setGravity(Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL);

			// инициализация рекламы
			AdRequest.Builder adRequest = new AdRequest.Builder();
			AdRequest request = adRequest.build();

			// загрузка рекламы
			adView2.loadAd(request);

			// добавить рекламу
			addContentView(adView, adParams);

			// These are the AdSize dimensions in dp, not pixels.
			advSize.x = size.getWidth();
			advSize.y = size.getHeight();
		}

	}

	/**
	 * All work runs on the UI thread. If showAdMob has not run, adView is null and the exception
	 * is caught and printed. A scale of -1 leaves the current scale unchanged, and scaling only
	 * happens on Honeycomb or later.
	 */
	@SuppressLint("NewApi")
	public void changeMargin2(final int gravity, final int top,
			final int right, final int bottom, final int left,
			final float scale) {
		runOnUiThread(new Runnable() {

			public void run() {
				try {

					Log.d("changeMargin2",
							String.format("%d,%d,%d,%d,%.1f", top, right,
									bottom, left, scale));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (scale != -1) {
							adView.setScaleX(scale);
							adView.setScaleY(scale);
						}
					}

					adView.setGravity(gravity);
					// The cast holds because showAdMob gave adView RelativeLayout.LayoutParams,
					// which extends MarginLayoutParams. setMargins takes left, top, right, bottom,
					// which is not the order of this method's parameters.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) adView
							.getLayoutParams();
					mlp.setMargins(left, top, right, bottom);
					adView.setLayoutParams(mlp);
					AnimationSet set = new AnimationSet(true);
					Animation animationFadeIn = AnimationUtils.loadAnimation(
							razvivashka.this, R.anim.fadein);

					set.addAnimation(animationFadeIn);

					// Built but never added to the set; only the fade-in runs
					TranslateAnimation animation = new TranslateAnimation(0,
							left, 0, top);
					animation.setRepeatMode(Animation.ABSOLUTE);
					animation.setDuration(500);
					// Keeps the view in the animation's final state after it ends.
					set.setFillAfter(true);

					adView.startAnimation(set);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@SuppressLint("NewApi")
	public CPoint getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		CPoint p = new CPoint();

		// Display.getSize is only called on HONEYCOMB_MR2 or later. Older devices, or any
		// exception from getSize, fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			try {

				display.getSize(size);
				p.x = size.x;
				p.y = size.y;
			} catch (Exception e) {
				p.x = display.getWidth();
				p.y = display.getHeight();
			}
		} else {
			p.x = display.getWidth();
			p.y = display.getHeight();
		}

		Log.d("SCREEN_SIZE", "" + p.x + "x" + p.y);

		return p;

	}

	/**
	 * Returns the advSize field itself, so callers see the values showAdMob writes into it.
	 */
	public CPoint advSize() {

		return advSize;

	}
}
