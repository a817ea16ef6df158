package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service. It answers as for an unpaid user: billing is
 * supported, nothing is owned, and a purchase is not completed (response 1). Only a test may mark
 * a SKU as bought, through setPurchase; it is then owned and its purchase completes.
 */
public class InAppBillingService {
	private static final Set<String> bought = new HashSet<String>();

	public static synchronized void setPurchase(String packageName, String sku) {
		bought.add(packageName + "/" + sku);
	}

	public static synchronized void clearPurchases() {
		bought.clear();
	}

	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (String key : bought) {
			if (key.startsWith(packageName + "/")) {
				String sku = key.substring(packageName.length() + 1);
				skus.add(sku);
				data.add(purchaseJson(packageName, sku));
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	public static synchronized Bundle buy(int apiVersion, String packageName, String sku, String type) {
		Bundle result = new Bundle();
		if (bought.contains(packageName + "/" + sku)) {
			result.putInt("RESPONSE_CODE", 0);
			result.putString("INAPP_PURCHASE_DATA", purchaseJson(packageName, sku));
		} else {
			result.putInt("RESPONSE_CODE", 1);
		}
		return result;
	}

	private static String purchaseJson(String packageName, String sku) {
		return "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}";
	}
}
