/*
 * Stand-in for the Play Store's in-app billing service: it knows a price for every sku and
 * answers unpaid (nothing bought, buying unavailable). A test that needs a paid answer
 * subclasses it in test code.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final String DEFAULT_PRICE = "R$ 9,90";

	private final Map<String, String> prices = new HashMap<String, String>();

	public void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	/**
	 * Any sku without a set price gets DEFAULT_PRICE, so every non-empty sku asked for comes back
	 * in DETAILS_LIST. The Play Store service lists only products it knows.
	 */
	public String getPrice(String sku) {
		String price = prices.get(sku);
		return price == null ? DEFAULT_PRICE : price;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (apiVersion < 3) {
			answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return answer;
		}
		if (skus == null || !("inapp".equals(type) || "subs".equals(type))) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (sku == null || sku.isEmpty()) {
				continue;
			}
			try {
				JSONObject item = new JSONObject();
				item.put("productId", sku);
				item.put("type", type);
				item.put("price", getPrice(sku));
				details.add(item.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		// Always unavailable here. The Play Store service answers 0 with a BUY_INTENT when buying
		// works.
		answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		answer.putString("INAPP_CONTINUATION_TOKEN", null);
		return answer;
	}
}
