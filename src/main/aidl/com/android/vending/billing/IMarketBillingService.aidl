package com.android.vending.billing;

import android.os.Bundle;

// The Market's in-app billing service, bound through the action
// com.android.vending.billing.MarketBillingService.BIND.
interface IMarketBillingService {
    Bundle sendBillingRequest(in Bundle bundle);
}
