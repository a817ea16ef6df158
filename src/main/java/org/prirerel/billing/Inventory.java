package org.prirerel.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, keyed by SKU, as loaded by IabHelper.queryInventory.
 */
public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku) {
		purchases.remove(sku);
	}
}
