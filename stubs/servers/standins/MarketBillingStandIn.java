// Stand-in for the Market's in-app billing service (the host's Market app), bound for its action through Robolectric.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing is supported; every purchase comes back unpaid (state 1, canceled), unless a test called
 * {@link #payNext()}: then the next one goes through (state 0, purchased).
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {

    /** The items the app asked to buy, in order. */
    public final List<String> requested = new ArrayList<>();
    private boolean payNext;

    /** Binds a new stand-in for the Market's billing action in {@code app}; returns it. */
    public static MarketBillingStandIn bind(Application app) {
        MarketBillingStandIn market = new MarketBillingStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        return market;
    }

    /** The next purchase goes through. */
    public void payNext() {
        payNext = true;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
            requested.add(request.getString("ITEM_ID"));
            response.putInt("PURCHASE_STATE", payNext ? 0 : 1);
            payNext = false;
        }
        return response;
    }
}
