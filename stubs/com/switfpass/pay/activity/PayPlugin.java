// Stand-in for SwiftPass's SDK, a billing service that no registry serves (see README): it keeps the order it was handed and pays nothing.
package com.switfpass.pay.activity;

import android.app.Activity;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
	public static RequestMsg lastRequest;

	public static void unifiedAppPay(Activity activity, RequestMsg msg) {
		lastRequest = msg;
	}

	public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
		lastRequest = msg;
	}
}
