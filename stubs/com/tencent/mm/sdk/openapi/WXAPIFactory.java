// Stand-in for WeChat's SDK, a billing service that a Maven build can't have (see README): the API it gives keeps the request it was sent and answers that nothing was paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	public static PayReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return req -> {
			lastReq = req;
			return false;
		};
	}
}
