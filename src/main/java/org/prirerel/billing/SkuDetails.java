/*
 * Parses a product's JSON into fields and keeps the raw string for toString. Keys that are absent
 * become empty strings through optString, while malformed JSON makes the constructor throw
 * JSONException.
 */
package org.prirerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	String sku;
	String json;
	String productId;
	String type;
	String price;
	String title;
	String description;
	
	public SkuDetails(String sku, String json) throws JSONException{
		this.sku = sku;
		this.json = json;
		JSONObject obj = new JSONObject(json);
		productId = obj.optString("productId");
		type = obj.optString("type");
		price = obj.optString("price");
		title = obj.optString("title");
		description = obj.optString("description");
	}
	
	public String getTitle(){
		return title;
	}
	
	public String toString(){
		return "SkuDetails:" + json;
	}

	public String getProductId() {
		return productId;
	}
}
