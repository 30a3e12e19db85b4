// Stand-in for SwiftPass's SDK, a billing service that no registry serves (see README): its trade types.
package com.switfpass.pay;

public class MainApplication {
	public static final String WX_APP_TYPE = "wx_app";
	public static final String PAY_WX_WAP = "wx_wap";
}
