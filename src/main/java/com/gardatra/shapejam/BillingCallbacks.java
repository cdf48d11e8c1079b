/*
 * Declares the native entry points through which Billing hands price, purchase and restore results
 * back to native code. The methods are implemented outside Java and bound through JNI, so their
 * names and signatures must match the native side. Billing calls them from its worker threads and
 * from onActivityResult, and each call carries the cb id the native side supplied with the
 * request. A restore may produce many onPurchase calls before its onRestore.
 */
package com.gardatra.shapejam;

/**
 * Package-private, so only classes in this package, such as Billing, can call these.
 */
class BillingCallbacks {

    /**
     * Called when a price query returns results.
     * @param cb the ID of the request on the native side.
     * @param price a human-readable string that represents the price.
     */
    static native void onPrice(int cb, String price);

    /**
     * Called when a price fetch fails.
     * @param cb the ID of the request on the native side.
     * @param errorMessage a human-readable error message.
     */
    static native void onPriceError(int cb, String errorMessage);

    /**
     * Called when an purchase or unlock request returns successfully.
     * @param cb the ID of the request on the native side.
     * @param productId the product identifier that was purchased.
     * @param transactionId the transaction identifier that was assigned to this transaction.
     * @param purchaseState the purchase state reported by Google Play.
     * @param signature the signature Google Play provided with the purchase data.
     */
    static native void onPurchase(int cb, String productId, String transactionId, int purchaseState, String signature);

    /**
     * Called when an purchase or unlock request fails or is cancelled.
     * @param cb the ID of the request on the native side.
     * @param cancelled true if the user cancelled the transaction, false if an error occurred.
     * @param errorMessage a human-readable error message.
     */
    static native void onPurchaseError(int cb, boolean cancelled, String errorMessage);

    /**
     * Called when a restore request is successfully completed. All previously completed
     * purchases restored will each call a separate onPurchase() callback before this one.
     * @param cb the ID of the request on the native side.
     */
    static native void onRestore(int cb);

    /**
     * Called if there was an error restoring previously completed purchases.
     * @param cb the ID of the request on the native side.
     * @param cancelled true if the user cancelled the operation, false if an error occurred.
     * @param errorMessage a human-readable error message.
     */
    static native void onRestoreError(int cb, boolean cancelled, String errorMessage);
}
