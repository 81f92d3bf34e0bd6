// Stand-in for Google Play's purchase screen (the BUY_INTENT of in-app billing version 3), which
// is not on these machines. It shows nothing and finishes at once: RESULT_CANCELED with
// RESPONSE_CODE 1 (user canceled), unless a test set a purchase for the SKU on
// BillingServiceStandIn.setPurchase; then RESULT_OK with the purchase data.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseFlowStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = BillingServiceStandIn.completeFlow(getIntent());
        setResult(BillingServiceStandIn.resultCode(result), result);
        finish();
    }
}
