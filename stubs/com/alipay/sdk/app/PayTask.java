// Stand-in for Alipay's SDK, a billing service that a Maven build can't have (see README): it keeps the order it was handed and answers that it was not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static String lastOrder;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		lastOrder = orderInfo;
		// This always returns a fixed unpaid answer without paying, unlike Alipay's pay, which
		// runs a payment.
		return "resultStatus={6001};memo={not paid};result={}";
	}
}
