/*
 * Wraps static calls on InAppBillingService. startSetup records whether billing is supported, and
 * queryInventory and launchPurchaseFlow answer IABHELPER_NOT_SET_UP until it succeeds. Setup and
 * purchase call the service on the caller's thread, and the inventory query runs on a new thread.
 * Each call builds an IabResult and posts the listener call to a main-looper handler. dispose
 * clears the setup flag and makes every pending post skip its listener.
 */
package org.prirerel.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import com.android.vending.billing.InAppBillingService;

/**
 * Talks to the in-app billing service: setup, the owned purchases and the purchase flow. Every
 * result is handed to its listener on the UI thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_NOT_SET_UP = -1000;

	public interface OnIabSetupFinishedListener {
		public void onSetupFinished(IabResult result);
	}

	public interface InventoryListener {
		public void onInventoryLoaded(IabResult result, Inventory inv);
	}

	public interface PurchaseListener {
		public void onPurchaseResult(IabResult result, Purchase info);
	}

	private Context context;
	private boolean debugLog;
	/**
	 * volatile because the inventory thread reads both flags, which other threads set.
	 */
	private volatile boolean setupDone;
	private volatile boolean disposed;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread posts.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	private void log(String msg) {
		if (debugLog)
			Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		int response = InAppBillingService.isBillingSupported(3, context.getPackageName(), "inapp");
		// Only response 0 counts as set up. Any other code reaches the listener as a failed
		// result.
		setupDone = response == BILLING_RESPONSE_RESULT_OK;
		log("Setup finished, response " + response);
		final IabResult result = new IabResult(response, setupDone ? "Setup successful." : "Billing unavailable.");
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A dispose between post and run drops the callback.
				if (!disposed)
					listener.onSetupFinished(result);
			}
		});
	}

	/**
	 * Loads the owned purchases on a worker thread.
	 */
	public void queryInventory(final InventoryListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				if (!setupDone) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
				} else {
					Bundle owned = InAppBillingService.getPurchases(3, context.getPackageName(), "inapp", null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// One bad purchase JSON turns the whole result into -1002. Purchases parsed
					// before it stay in the inventory handed over. A missing list gives an empty
					// inventory with the service's response code.
					try {
						for (int i = 0; data != null && i < data.size(); i++)
							inventory.addPurchase(new Purchase(data.get(i)));
						result = new IabResult(response, "Inventory loaded.");
					} catch (Exception e) {
						result = new IabResult(-1002, "Bad purchase data: " + e.getMessage());
					}
				}
				log("Inventory: " + result);
				final IabResult delivered = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed)
							listener.onInventoryLoaded(delivered, inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(String sku, final PurchaseListener listener) {
		IabResult result;
		Purchase purchase = null;
		if (!setupDone) {
			result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		} else {
			Bundle answer = InAppBillingService.buy(3, context.getPackageName(), sku, "inapp");
			int response = answer.getInt("RESPONSE_CODE");
			try {
				// Purchase data is parsed only on success; otherwise the listener gets a null
				// purchase.
				if (response == BILLING_RESPONSE_RESULT_OK)
					purchase = new Purchase(answer.getString("INAPP_PURCHASE_DATA"));
				result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful." : "Purchase not completed.");
			} catch (Exception e) {
				result = new IabResult(-1002, "Bad purchase data: " + e.getMessage());
			}
		}
		log("Purchase of " + sku + ": " + result);
		final IabResult delivered = result;
		final Purchase info = purchase;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed)
					listener.onPurchaseResult(delivered, info);
			}
		});
	}

	public void dispose() {
		disposed = true;
		// Later calls then report "not set up" instead of reaching the service.
		setupDone = false;
	}
}
