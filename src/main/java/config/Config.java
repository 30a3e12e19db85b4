/*
 * Static settings: two endpoint URLs, a version string, and the app id that Pay stores during a
 * WeChat payment.
 */
package config;

public class Config {
 
	//查询url
	public static String SELECT_URL_WX="http://pay.vendor.example/sdk_transform/Pay_api";
	public static String NO_ALI_CALLBACK="http://log.vendor.example/log/log";
	public static String ver="2.5.2";
	public static String APP_ID = "";
}
