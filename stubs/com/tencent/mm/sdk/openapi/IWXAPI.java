// Stand-in for WeChat's SDK, a billing service that a Maven build can't have (see README).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
	boolean sendReq(PayReq req);
}
