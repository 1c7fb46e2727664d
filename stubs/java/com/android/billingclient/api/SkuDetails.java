// Stand-in for Play Billing's SkuDetails.
package com.android.billingclient.api;

public class SkuDetails {
    SkuDetails() {
    }
}
