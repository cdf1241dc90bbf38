/*
 * Wraps one billing client for an activity. The constructor builds the client with this object as
 * its purchases listener and starts the connection, whose outcome is only logged. launchPurchase
 * looks up a single one-time item asynchronously and either opens the store's purchase flow or
 * reports the failed step to the caller's listener at once. A purchase made in that flow comes
 * back through onPurchasesUpdated here, which starts acknowledging it and then forwards the
 * update.
 */
package com.caltavia.gifcam.helpers;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Buys in-app items through the billing client. Every answer, a purchase or a failure (no store,
 * unknown item, cancelled), reaches the listener it was given.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";
    private final Activity activity;
    private final PurchasesUpdatedListener listener;
    private final BillingClient billingClient;

    public BillingHelper(Activity activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Passing this object to setListener sends every purchase update from the store to
        // onPurchasesUpdated below first, not straight to the caller's listener.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Nothing waits for setup or records that it finished, so launchPurchase runs whether or
        // not the connection is up.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "onBillingSetupFinished " + result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is logged and nothing more; this class starts no
                // reconnection.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Looks the item up in the store and opens its purchase flow; when that cannot happen the
     * listener gets the store's answer and no purchases.
     */
    public void launchPurchase(String sku) {
        // Exactly one id is queried, as a one-time in-app product rather than a subscription.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                // A failed query or an empty result, such as an id the store does not know,
                // forwards the query's own result with a null list.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || details == null || details.isEmpty()) {
                    listener.onPurchasesUpdated(result, null);
                    return;
                }
                // One id was queried, so the first entry is the item to buy.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
                // If the flow opens, the purchase outcome arrives later through
                // onPurchasesUpdated; if it does not, the launch result is forwarded right away
                // with a null list.
                BillingResult flowResult = billingClient.launchBillingFlow(activity, flowParams);
                if (flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onPurchasesUpdated(flowResult, null);
                }
            }
        });
    }

    /**
     * Acknowledges each new purchase, which the store otherwise refunds, then hands the answer on.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only a successful update that carries a list is walked; a cancel or an error passes
        // through untouched to the last line.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases and already acknowledged ones are skipped, so a repeated
                // update for the same purchase is not acknowledged twice.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    // The acknowledgement runs asynchronously and its result is only logged; the
                    // caller is never told whether it succeeded.
                    billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                            Log.d(TAG, "acknowledged " + ackResult.getResponseCode());
                        }
                    });
                }
            }
        }
        // The caller hears of every update, including failures, with the same result and list,
        // before any acknowledgement has answered.
        listener.onPurchasesUpdated(result, purchases);
    }
}
