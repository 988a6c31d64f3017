package net.brivomex.stubs.billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app store's in-app billing service, which is outside code and cannot be had
 * here. It knows of no purchase and refuses every purchase, so premium features stay closed.
 */
public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	public BillingService(Context context) {
	}

	public boolean isPurchased(String productId) {
		return false;
	}

	public int purchase(Activity activity, String productId) {
		return RESULT_BILLING_UNAVAILABLE;
	}
}
