package org.prirerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its JSON.
 */
public class Purchase {
	String json;
	String packageName;
	String sku;

	public Purchase(String json) throws JSONException {
		this.json = json;
		JSONObject obj = new JSONObject(json);
		packageName = obj.optString("packageName");
		sku = obj.optString("productId");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public String toString() {
		return "Purchase:" + json;
	}
}
