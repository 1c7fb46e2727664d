/*
 * Lets the user buy the single in-app item whose SKU is Constants.SKU_REMOVE_ADS through the Play
 * Billing library. onCreate reads Constants.isPurchased. If the item is not yet bought, it builds
 * a BillingClient and connects. It then checks existing purchases for that SKU, and only when none
 * match does it fetch the item's details and wire the buy button to launch the billing flow. New
 * results arrive through purchasesUpdatedListener. Both that path and the ownership check end in
 * purchased(), which stores the flag in "RegDetails", sets Constants.isPurchased and returns to
 * ActivityHome.
 */
package com.valtevik.kitapsozleri;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;

import java.util.ArrayList;
import java.util.List;

public class ActivityPurchase extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners can pass it to the BillingClient builder and
     * to launchBillingFlow.
     */
    public Activity activity;
    private BillingClient billingClient;
    TextView txtPurchase;
    Button btnBuy;
    TextView txtAlready;
    private String devID = "";

    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));
        devID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        activity = this;

        AMLFunctions.firebasePage(getBaseContext(), this, "Purchase");

        btnBuy = findViewById(R.id.btn_buy);
        txtPurchase = findViewById(R.id.txtPurchase);
        txtAlready = findViewById(R.id.txt_already);

        // When already purchased, the button is hidden and setBilling is never called, so
        // billingClient stays null for this screen.
        if (Constants.isPurchased){
            btnBuy.setVisibility(View.GONE);
            txtPurchase.setText(getString(R.string.purchased));
        }
        else{
            txtPurchase.setText(getString(R.string.not_purchased));
            setBilling();
        }
    }

    public void setBilling()  {
        // The purchase listener has to be attached here, before build(), because every purchase
        // result from launchBillingFlow is delivered to it.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        connectGooglePlayBilling();
    }

    private void connectGooglePlayBilling() {
        // The connection is asynchronous. Nothing else touches billingClient until setup reports
        // OK. Any other response code leaves the buy button without a click listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            for(Purchase p : purchases){
                                // Only the first SKU of each purchase is compared. The first match
                                // returns at once and skips the product query, since purchased()
                                // closes this screen.
                                if(p.getSkus().get(0).equals(Constants.SKU_REMOVE_ADS)){
                                    purchased();
                                    return;
                                }
                            }
                            // Reached when the list is empty or holds no matching SKU. The flag is
                            // cleared, and the details are then fetched so the button can be
                            // wired.
                            Constants.isPurchased = false;
                            getProductDetails();
                        }
                    });

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects immediately on every disconnect, with no delay or limit on attempts.
                connectGooglePlayBilling();
            }
        });
    }

    private void getProductDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(Constants.SKU_REMOVE_ADS);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Only the first entry is read, since exactly one SKU was requested. The listener
                // is attached only after details arrive, so taps before then do nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    final SkuDetails  itemInfo = skuDetailsList.get(0);
                    btnBuy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(itemInfo).build());
                        }

                    });
                }
            }
        });
    }

    // Listens to the updates that happen when a purchase in Google Play is complete
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // On OK, each purchase that is fully PURCHASED and not yet acknowledged calls
            // purchased(), while pending ones are skipped. ITEM_ALREADY_OWNED is treated like a
            // new purchase. Other codes, such as a user cancel, leave the screen unchanged.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            purchased();
                        }
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                purchased();
            }
        }
    };

    /**
     * commit() writes synchronously, so the flag is on disk before ActivityHome starts. finish()
     * then removes this screen from the back stack.
     */
    private void purchased() {
        prefs = getSharedPreferences("RegDetails", MODE_PRIVATE);
        Constants.isPurchased = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("purchased", true);
        editor.commit();
        Intent intent = new Intent(ActivityPurchase.this, ActivityHome.class);
        startActivity(intent);
        finish();
    }

}
