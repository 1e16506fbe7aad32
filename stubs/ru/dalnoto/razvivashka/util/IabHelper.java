// Stand-in for Play's in-app billing helper; the billing service is not rebuilt. It answers
// unpaid: setup succeeds, the inventory is empty and a purchase flow does not pay. Only a test's
// own call to setPaidSku makes the store own (and sell) that SKU.
package ru.dalnoto.razvivashka.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final String ACTION_PURCHASE = "ru.dalnoto.razvivashka.util.PURCHASE";

	private static String paidSku;

	private boolean debug;
	private int requestCode;
	private String sku;
	private String payload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the store owns and sells this SKU; null makes it unpaid again. */
	public static void setPaidSku(String sku) {
		paidSku = sku;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	/**
	 * Calls the listener at once with success; the library's helper first binds to the billing
	 * service and reports only once connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers on the caller's thread before returning, where the library's helper queries on a
	 * background thread. The inventory holds paidSku alone.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (paidSku != null)
			inventory.addPurchase(new Purchase(paidSku, "", 0));
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		this.sku = sku;
		this.requestCode = requestCode;
		this.payload = payload;
		purchaseListener = listener;
		if (debug)
			Log.d("IabHelper", "Launching the purchase screen for " + sku);
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku),
				requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode != Activity.RESULT_OK)
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
					"User canceled."), null);
		else if (!sku.equals(paidSku))
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"The store was not paid."), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
					"Success"), new Purchase(sku, payload, 0));
		return true;
	}
}
