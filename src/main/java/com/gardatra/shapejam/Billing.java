/*
 * Talks to the Google Play in-app billing service (API version 3) through a bound AIDL interface
 * and reports every outcome to native code through BillingCallbacks, keyed by the caller's integer
 * id. getPrice, purchase and restoreCompletedTransactions each start a new thread that first calls
 * init(). The first init() caller binds the service, and every caller blocks on a one-shot latch
 * until the support check releases it. A purchase stores its id in pendingPurchase and launches
 * the Play buy intent with that id as the request code. onActivityResult matches the id, clears
 * the pending entry and reports the parsed purchase.
 */
package com.gardatra.shapejam;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	private static IInAppBillingService mService;
	private static ServiceConnection billingService;

	/**
	 * Read when the class is first loaded, so ShapeJam.instance must already be set by then.
	 */
	private static final String packageName = ShapeJam.instance.getPackageName();

	/**
	 * Links a launched buy intent to its callback id and product. Only the latest one is kept, and
	 * a result whose request code differs from it is ignored.
	 */
	private static class PendingPurchase {
		final int cb;
		final String product;

		public PendingPurchase(int cb, String product) {
			this.cb = cb;
			this.product = product;
		}
	}
	/**
	 * Accessed only under the Billing.class lock, because it is written on a purchase thread and
	 * read in onActivityResult.
	 */
	private static PendingPurchase pendingPurchase;

	/**
	 * Awaited by init() before reporting whether billing is supported.
	 */
	private static CountDownLatch initializedLatch = new CountDownLatch(1);

	/**
	 * Ensure that we only perform initialization once.
	 */
	private static AtomicBoolean initializing = new AtomicBoolean(false);

	/**
	 * Set once the support check or the no-service path has run; isSupported() returns false
	 * before that.
	 */
	private static boolean iapSupported = false;

	public static boolean isSupported() {
		return iapSupported;
	}

	//
	// Client API.
	//

	public static void onDestroy(Context context) {
		// The connection is nulled after unbinding so that a second onDestroy does not unbind it
		// again.
		if(billingService != null) {
			context.unbindService(billingService);
			billingService = null;
		}
	}

	/**
	 * Runs on a new thread because init() may block on the latch and the service calls are remote.
	 * Any exception becomes an onPriceError carrying its message.
	 */
	public static void getPrice(final int cb, final String product) {
		new Thread() {
			public void run() {
				try {
					queryPrice(cb, product);
				} catch (Exception e) {
					e.printStackTrace();
					BillingCallbacks.onPriceError(cb, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Asks for a single SKU. A bundle without DETAILS_LIST is an error, and only the first entry's
	 * "price" field is reported; for example, an entry {"productId":"x","price":"$0.99"} leads to
	 * onPrice(cb, "$0.99").
	 */
	private static void queryPrice(int cb, String product) throws Exception {
		// Is billing supported?
		if (!init()) {
			BillingCallbacks.onPriceError(cb,
					"In-app billing is not supported on your device.");
			return;
		}

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(product);
		Bundle skusBundle = new Bundle();
		skusBundle.putStringArrayList("ITEM_ID_LIST", skuList);

		// 3 is the billing API version, the same version initAsync checks support for.
		Bundle details = mService.getSkuDetails(3, packageName, "inapp",
				skusBundle);
		if (!details.containsKey("DETAILS_LIST")) {
			int response = getResponseCodeFromBundle(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				BillingCallbacks.onPriceError(cb, "getSkuDetails() failed: "
						+ getResponseDesc(response));
			} else {
				BillingCallbacks
						.onPriceError(
								cb,
								"getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
			return;
		}
		ArrayList<String> detailsList = details
				.getStringArrayList("DETAILS_LIST");
		// An empty list throws here, and getPrice's catch turns that into onPriceError.
		String skuDetails = detailsList.get(0);
		JSONObject detailsJson = new JSONObject(skuDetails);
		String price = detailsJson.getString("price");
		Log.d("ShapeJam", "Billing getPrice: " + skuDetails);

		BillingCallbacks.onPrice(cb, price);
	}

	public static void purchase(final int cb, final String product) {
		new Thread() {
			public void run() {
				try {
					launchPurchaseFlow(cb, product);
				} catch (Exception e) {
					e.printStackTrace();
					BillingCallbacks.onPurchaseError(cb, false, e.getMessage());
				}
			}
		}.start();

	}

	private static void launchPurchaseFlow(int cb, String product)
			throws Exception {
		if (!init()) {
			BillingCallbacks.onPurchaseError(cb, false,
					"In-app billing is not supported on your device.");
			return;
		}
		// The final empty string is the developer payload passed with the buy request.
		Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, product,
				"inapp", "");
		int response = getResponseCodeFromBundle(buyIntentBundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// An item the user already owns is reported as purchased.
				BillingCallbacks.onPurchase(cb, product, "", 0, "");
			} else {
				BillingCallbacks.onPurchaseError(cb, false,
						"Unable to buy item: " + getResponseDesc(response));
			}
			return;
		}
		// The pending entry is stored before the buy flow starts, so onActivityResult can find it
		// when the result arrives.
		synchronized (Billing.class) {
			pendingPurchase = new PendingPurchase(cb, product);
		}
		PendingIntent pendingIntent = buyIntentBundle
				.getParcelable(RESPONSE_BUY_INTENT);
		// The callback id doubles as the request code, which is how onActivityResult matches the
		// result; the three zeros are the flags mask, flags values and extra flags.
		ShapeJam.instance.startIntentSenderForResult(pendingIntent.getIntentSender(),
				cb, new Intent(), 0, 0, 0);

	}

	public static void onActivityResult(Activity currentActivity,
			int requestCode, int resultCode, Intent data) {

		PendingPurchase p;
		// Taking and clearing the entry under the lock means each purchase is reported at most
		// once, while results for other request codes leave the pending purchase in place.
		synchronized (Billing.class) {
			p = pendingPurchase;
			if (p == null || p.cb != requestCode)
				return;
			pendingPurchase = null;
		}

		int cb = p.cb;
		// A missing RESPONSE_CODE extra counts as OK here.
		int responseCode = getResponseCodeFromBundle(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Both codes OK means the purchase JSON is parsed and reported. An OK activity result with
		// a failing billing code, or RESULT_CANCELED, or any other result code each leads to a
		// different report below.
		if (resultCode == Activity.RESULT_OK	// RESULT_OK == -1
				&& responseCode == BILLING_RESPONSE_RESULT_OK) {
			try {
				JSONObject o = new JSONObject(purchaseData);
				String sku = o.optString("productId");
				String orderId = o.optString("orderId");
				int purchaseState = o.getInt("purchaseState");

				BillingCallbacks.onPurchase(cb, sku, orderId, purchaseState, dataSignature);
			} catch (JSONException e) {
				e.printStackTrace();
				BillingCallbacks.onPurchaseError(cb, false,
						"Purchase JSON Error: " + e.getMessage());
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.

			if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// An item the user already owns is reported as purchased.
				BillingCallbacks.onPurchase(cb, p.product, "", 0, "");
			} else {
				BillingCallbacks.onPurchaseError(cb, false,
						"Problem purchashing item: "
								+ getResponseDesc(responseCode));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			BillingCallbacks.onPurchaseError(cb, true, "User canceled.");
		} else {
			BillingCallbacks.onPurchaseError(cb, false,
					"Unknown purchase response: "
							+ getResponseDesc(responseCode));
		}
	}

	/**
	 * Runs on a new thread for the same reason as getPrice; any exception becomes onRestoreError.
	 */
	public static void restoreCompletedTransactions(final int cb) {
		new Thread() {
			public void run() {
				try {
					launchRestoreCompletedTransactions(cb);
				} catch (Exception e) {
					e.printStackTrace();
					BillingCallbacks.onRestoreError(cb, false, e.getMessage());
				}
			}
		}.start();
	}

	// Response codes may come as Long instead of Integer
	static int getResponseCodeFromBundle(Bundle bundle) {
		// A missing code is read as OK, and a Long is narrowed; for example, Long 7 becomes int 7,
		// item already owned. Any other type throws.
		Object responseCode = bundle.get(RESPONSE_CODE);
		if (responseCode == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			throw new RuntimeException(
					"Unexpected type for bundle response code: "
							+ responseCode.getClass().getName());
		}
	}

	/**
	 * Splits the table on "/" and indexes it by code, so 7 gives "7:Item Already Owned" and 12 or
	 * -1 gives "12:Unknown" or "-1:Unknown".
	 */
	static String getResponseDesc(int code) {
		String iab_msgs = "0:OK/1:User Canceled/2:Unknown/"
				+ "3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/"
				+ "8:Item not owned";
		String[] iab_msg_array = iab_msgs.split("/");
		if (code >= 0 && code < iab_msg_array.length)
			return iab_msg_array[code];
		else
			return String.valueOf(code) + ":Unknown";
	}

	private static void launchRestoreCompletedTransactions(int cb)
			throws Exception {

		// Is billing supported?
		if (!init()) {
			BillingCallbacks.onRestoreError(cb, false,
					"In-app billing is not supported on your device.");
			return;
		}

		// A null token fetches the first page. The loop follows INAPP_CONTINUATION_TOKEN until it
		// is empty or missing and reports each owned item with onPurchase before the final
		// onRestore.
		String continueToken = null;

		do {
			Bundle bundle = mService.getPurchases(3, packageName, "inapp", continueToken);

			int response = getResponseCodeFromBundle(bundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				BillingCallbacks.onRestoreError(cb, false,
						"getPurchases() failed: " + getResponseDesc(response));
				return;
			}

			ArrayList<String> ownedSkus = bundle
					.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseDataList = bundle
					.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = bundle
					.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			// The three lists are parallel: index i of each describes the same purchase.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String sku = ownedSkus.get(i);
				String dataSignature = signatureList.get(i);
				String purchaseData = purchaseDataList.get(i);

				JSONObject o = new JSONObject(purchaseData);
				String orderId = o.optString("orderId");
				int purchaseState = o.getInt("purchaseState");

				BillingCallbacks.onPurchase(cb, sku, orderId, purchaseState, dataSignature);
			}

			continueToken = bundle.getString(INAPP_CONTINUATION_TOKEN);

		} while (!TextUtils.isEmpty(continueToken));

		BillingCallbacks.onRestore(cb);
	}

	//
	// Initialization and Helpers.
	//

	public static boolean init() throws InterruptedException {
		// getAndSet lets exactly one caller start the binding. Every caller then waits on the
		// latch, which opens once and stays open, so after the first check init() returns without
		// waiting.
		boolean alreadyInitializing = initializing.getAndSet(true);
		if (!alreadyInitializing) {
			long start = System.currentTimeMillis();
			initAsync();
			long end = System.currentTimeMillis();
			Log.d("ShapeJam", "Billing.initAsync() took " + (end - start)
					+ " ms");
		}
		initializedLatch.await();
		return iapSupported;
	}

	/**
	 * Returns before the service connects; when the service is present, the support check and the
	 * latch release happen later in onServiceConnected.
	 */
	public static void initAsync() {
		final Context context = ShapeJam.instance;

		billingService = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Converts the binder into the AIDL interface and runs the support check at once,
				// which is what releases init()'s waiters.
				mService = IInAppBillingService.Stub.asInterface(service);
				checkBillingSupport();
			}

			void checkBillingSupport() {
				// Check to see if in-app billing v3 is supported.
				try {
					final int IN_APP_BILLING_API_VERSION = 3;
					int response = mService.isBillingSupported(
							IN_APP_BILLING_API_VERSION, packageName, "inapp");
					// Any other code, for example 3 for billing unavailable, leaves iapSupported
					// false.
					iapSupported = response == BILLING_RESPONSE_RESULT_OK;
					initializedLatch.countDown();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		final String BILLING_SERVICE_INTENT = "com.android.vending.billing.InAppBillingService.BIND";
		final Intent serviceIntent = new Intent(BILLING_SERVICE_INTENT);
		// If no service answers the bind intent, init()'s waiters are released at once with
		// iapSupported false instead of binding.
		if (context.getPackageManager().queryIntentServices(serviceIntent, 0)
				.isEmpty()) {
			// No billing service is available on this device.
			iapSupported = false;
			initializedLatch.countDown();
		} else {
			// Bind to the service, which will update iapSupported
			// asynchronously.
			context.bindService(serviceIntent, billingService,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Response codes returned by the billing service; getResponseDesc's table uses the same
	 * numbering.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Keys for the responses from InAppBillingService
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

}
