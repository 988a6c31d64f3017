package net.brivomex.android.moledit.purchasing;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import net.brivomex.android.moledit.R;
import net.brivomex.stubs.billing.BillingService;

/**
 * Gate of the premium features: asks the store whether the premium upgrade is owned and, when it
 * is not, offers to buy it.
 */
public class BrivoMexPremiumPurchaser {
	public static final String PREMIUM_PRODUCT = "premium";

	private Activity activity;
	private BillingService store;

	public BrivoMexPremiumPurchaser(Activity activity) {
		this.activity = activity;
		store = new BillingService(activity);
	}

	/**
	 * True when premium is owned. Otherwise the purchase is offered and false returned, so the
	 * caller does not open the feature.
	 */
	public boolean verifyPremiumAccess() {
		if (store.isPurchased(PREMIUM_PRODUCT))
			return true;

		new AlertDialog.Builder(activity)
				.setTitle("Premium feature")
				.setMessage("This feature comes with the premium upgrade. Buy it now?")
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (store.purchase(activity, PREMIUM_PRODUCT) != BillingService.RESULT_OK)
							Toast.makeText(activity, "Purchase not completed", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		return false;
	}
}
