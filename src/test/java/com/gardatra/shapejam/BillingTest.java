/*
 * Robolectric tests for Billing against Store, a fake in-app billing service. bindStore registers
 * Store in the shadowed package manager and application, so Billing's bind intent resolves to it;
 * without bindStore no service answers. Billing reports through engine callbacks, so tests wait
 * with TestSupport.until for a given count of a callback and then compare Engine.calls().
 * storeAnswers plays the store's purchase screen by feeding a result to onActivityResult.
 * freshProcess resets Billing's static state before each test, so a binding from an earlier test
 * is not carried over.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.startGame;
import static com.gardatra.shapejam.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.gardatra.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ShapeJam game;
    /**
     * The last purchase-screen request already answered; storeAnswers waits for a newer one, so
     * each purchase answers its own request.
     */
    private ShadowActivity.IntentSenderRequest answered;

    /** This test's store: it sells "coins", and a purchase stays unpaid unless the test pays it. */
    private static class Store extends IInAppBillingService.Stub {
        /**
         * Sent as RESPONSE_CODE by getBuyIntent. With 0, Billing opens the buy intent and waits
         * for storeAnswers. In purchaseOutcomes, 7 makes Billing report onPurchase with an empty
         * order id and signature, and 6 makes it report "Unable to buy item: 6:Error", neither
         * opening the screen.
         */
        int buyResponse = 0;

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        /**
         * Reports billing as supported for every API version and item type.
         */
        @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Returns one detail entry for only the first requested SKU, always priced at $0.99.
            Bundle details = response(0);
            details.putStringArrayList("DETAILS_LIST", new ArrayList<String>(Arrays.asList(
                    "{\"productId\":\"" + skus.getStringArrayList("ITEM_ID_LIST").get(0) + "\",\"price\":\"$0.99\"}")));
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = response(buyResponse);
            // The intent's action only names the SKU and is never resolved. Billing just has to
            // launch it, which the shadow records as an IntentSender request.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(ShapeJam.instance, 0, new Intent("buy " + sku), 0));
            return buy;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Two pages of owned items. A null token returns "coins" plus the continuation token
            // "page2", and any other token returns "level_pack" and no token. Billing therefore
            // has to follow the token exactly once to report both items.
            String sku = token == null ? "coins" : "level_pack";
            Bundle owned = response(0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(sku)));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
                    "{\"orderId\":\"order-" + sku + "\",\"purchaseState\":0}")));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sig-" + sku)));
            owned.putString("INAPP_CONTINUATION_TOKEN", token == null ? "page2" : null);
            return owned;
        }
    }

    @Before
    public void freshProcess() {
        game = startGame();
        // Robolectric's instrumented classes expose this method, which reruns Billing's static
        // initializers and so clears its static fields.
        ReflectionHelpers.callStaticMethod(Billing.class, "__staticInitializer__");
    }

    private Store bindStore() {
        Store store = new Store();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        // The resolve info makes the billing bind action resolvable. The application shadow then
        // hands Store back as the binder when that component is bound.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Waits for the purchase flow to open the store's screen, then gives its result to the game. */
    private void storeAnswers(int resultCode, Intent data) throws InterruptedException {
        ShadowActivity.IntentSenderRequest request = answered;
        // The check is by identity: request starts equal to answered, and the loop idles and
        // sleeps 2 ms per try until the shadow records a different request. After 5000 tries,
        // about ten seconds plus idle time, the assertion fails.
        for (int tries = 0; request == answered; tries++) {
            assertTrue("the store's screen opens", tries < 5000);
            idle();
            Thread.sleep(2);
            request = shadowOf(game).getLastIntentSenderRequest();
        }
        answered = request;
        // Passing the request code Billing used routes the result to the purchase it started.
        game.onActivityResult(request.requestCode, resultCode, data);
    }

    @Test
    public void priceComesFromTheStore() throws Exception {
        bindStore();
        Billing.getPrice(1, "coins");
        assertEquals("[onPrice[1, $0.99]]", until("onPrice", 1).toString());
        assertEquals(true, Billing.isSupported());
    }

    @Test
    public void withoutAStoreBillingIsUnsupported() throws Exception {
        // Without bindStore all three requests fail with the same not-supported message. The
        // purchase and restore errors carry false as their second argument.
        Billing.getPrice(1, "coins");
        Billing.purchase(2, "coins");
        Billing.restoreCompletedTransactions(3);
        until("onRestoreError", 1);
        assertEquals("[onPriceError[1, In-app billing is not supported on your device.]]", until("onPriceError", 1).toString());
        assertEquals("[onPurchaseError[2, false, In-app billing is not supported on your device.]]", until("onPurchaseError", 1).toString());
        assertEquals("[onRestoreError[3, false, In-app billing is not supported on your device.]]", until("onRestoreError", 1).toString());
    }

    @Test
    public void purchaseOutcomes() throws Exception {
        Store store = bindStore();
        Billing.purchase(1, "coins");
        // On RESULT_OK, onPurchase carries the SKU, order id and purchase state from the JSON
        // extra and the signature extra.
        storeAnswers(Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"orderId\":\"order-1\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
        until("onPurchase", 1);

        Billing.purchase(2, "coins");
        // RESULT_CANCELED with RESPONSE_CODE 1 yields onPurchaseError with true and "User
        // canceled."
        storeAnswers(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        until("onPurchaseError", 1);

        store.buyResponse = 7;
        // No storeAnswers is needed: with code 7 Billing reports onPurchase at once, with empty
        // order id and signature.
        Billing.purchase(3, "coins");
        until("onPurchase", 2);

        store.buyResponse = 6;
        // The error text embeds the store's code, as in "Unable to buy item: 6:Error".
        Billing.purchase(4, "coins");
        until("onPurchaseError", 2);
        assertEquals("[onPurchase[1, coins, order-1, 0, sig-1], onPurchaseError[2, true, User canceled.], "
                + "onPurchase[3, coins, , 0, ], onPurchaseError[4, false, Unable to buy item: 6:Error]]",
                Engine.calls().toString());
    }

    @Test
    public void restoreFollowsTheContinuationToken() throws Exception {
        bindStore();
        Billing.restoreCompletedTransactions(5);
        // Every restored item comes back as an onPurchase carrying restore number 5, in page
        // order, followed by one onRestore.
        until("onRestore", 1);
        assertEquals("[onPurchase[5, coins, order-coins, 0, sig-coins], "
                + "onPurchase[5, level_pack, order-level_pack, 0, sig-level_pack], onRestore[5]]", Engine.calls().toString());
    }
}
