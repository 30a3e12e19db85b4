/*
 * Holds one shared payment context (activity, token id, payment type and app id), created lazily
 * by getInstance and reused afterwards; setters fill the fields and getters read them back.
 */
package ben;

import android.app.Activity;

/** 
* @Description: 定义单例类
*/
public class Order {
	Activity mActivity;//上下文
	String token_id;
	/**
	 * Single instance returned by getInstance; it stays null until the first call.
	 */
	private static Order mOrder=null;
	int type;//支付方式
	public void setType(int type) {
		this.type = type;
	}
	String app_id;
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	public String getApp_id() {
		return app_id;
	}
	public static Order getInstance() {
		if (mOrder==null) {
			mOrder=new Order();
		}
		return mOrder;
	}
	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
	public void setToken_id(String token_id) {
		this.token_id = token_id;
	}
	public Activity getmActivity() {
		return mActivity;
	}
	public int getType() {
		return type;
	}
	public String getToken_id() {
		return token_id;
	}
}
