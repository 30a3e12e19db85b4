// Stand-in for SwiftPass's SDK, a billing service that no registry serves (see README): an order as Pay fills it.
package com.switfpass.pay.bean;

public class RequestMsg {
	public String tokenId;
	public String outTradeNo;
	public String appId;
	public String tradeType;

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}
}
