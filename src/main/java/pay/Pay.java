/*
 * Turns a server JSON response into a payment launch: startPay reads status and type, then routes
 * to one of the startJsPay overloads. Depending on the route, the code opens a link in a viewer
 * app, calls a payment SDK (SDK plugin, Alipay PayTask, WeChat API, CILPayEngine) or, in the
 * private overload, fetches HTML pages on a new thread and cuts the final link out of them. The
 * static mHandler is set by the three-argument startPay and later receives Alipay SDK results.
 * Failures are printed and their text is passed to a new MyTask.
 */
package pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cardinfolink.engine.CILPayEngine;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import config.Config;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import task.MyTask;

/**
 * @Description: 支付接口
 *
 */
public class Pay {
	public static JSONObject mJson;
	public static int type;
	/**
	 * Replaced on each WeChat payment in the JSONObject overload, so it holds the instance from
	 * the last one.
	 */
	public static IWXAPI msgApi;
    /**
     * Set only by the three-argument startPay and never cleared, so a later call to the
     * two-argument form reuses the earlier handler.
     */
    public static Handler mHandler;
	/**
	 * 启动支付（对外请调用本方法）
	 * mActivity 上下文
	 * mJsons 服务端传过来的数据
	 * mhandler handler返回结果
	 */
	public static void startPay(Activity mActivity, String mJsons,Handler mhandler) {
		// Stored before delegating so that the Alipay thread started later can post its result
		// here.
		mHandler=mhandler;
		startPay(mActivity, mJsons);
	}
   
	/**
	 * 启动支付（对外请调用本方法）
	 * mActivity 上下文
	 * mJsons 服务端传过来的数据
	 */
	public static void startPay(Activity mActivity, String mJsons) {
		try {
			final JSONObject jsonObject=new JSONObject(mJsons);
			// Only status "0" launches a payment; 1001, 1002 and 1000 show a toast, and any other
			// status does nothing.
			if ("0".equals(jsonObject.optString("status"))) {
				// Type 0 and 5 pass token_id and app_id, 2 to 7 pass pay_url as a string, 8 reads
				// pay_url as a nested object and 10 uses tn; unknown types, including 9, are
				// ignored.
				switch (jsonObject.optInt("type")) {
				case 1:
					// Type 1 goes to the scraping overload with pay_url in the token_id slot;
					// getInt throws when code is missing, and the outer catch absorbs it.
					startJsPay(jsonObject.optString("out_order_no"), jsonObject.optString("pay_url"), 1, "", jsonObject.optString("app_id"),jsonObject.getInt("code"), mActivity);
					break;
				case 0:
					startJsPay(jsonObject.optString("out_order_no"), jsonObject.optString("token_id"), 0, "", jsonObject.optString("app_id"), mActivity);
					break;
				case 2:
					startJsPay(jsonObject.optString("out_order_no"), "", 2, jsonObject.optString("pay_url"), "", mActivity);
					break;
				case 3:
					startJsPay(jsonObject.optString("out_order_no"), "", 3, jsonObject.optString("pay_url"), "", mActivity);
					break;
				case 4:
					startJsPay(jsonObject.optString("out_order_no"), "", 4, jsonObject.optString("pay_url"), "", mActivity);
					break;
				case 5:
					startJsPay(jsonObject.optString("out_order_no"), jsonObject.optString("token_id"), 5, jsonObject.optString("pay_url"), jsonObject.optString("app_id"), mActivity);
					break;
				case 6:
					startJsPay(jsonObject.optString("out_order_no"), "", 6,jsonObject.optString("pay_url"), "", mActivity);
					break;
				case 7:
					startJsPay(jsonObject.optString("out_order_no"), "", 7, jsonObject.optString("pay_url"), "", mActivity);
					break;
				case 8:
					// getJSONObject throws if pay_url is a plain string, so such a type 8 response
					// ends in the catch below.
					startJsPay("","",8, jsonObject.getJSONObject("pay_url"), "",mActivity);
					break;
				case 10:
					startJsPay("", jsonObject.optString("tn"), mActivity);
					break;
				default:
					break;
				}
			}else if ("1001".equals(jsonObject.optString("status"))) {
				Toast.makeText(mActivity, "参数为空!", Toast.LENGTH_SHORT).show();
			}else if ("1002".equals(jsonObject.optString("status"))) {
				Toast.makeText(mActivity, "商户号与产品号不匹配", Toast.LENGTH_SHORT).show();
			}else if ("1000".equals(jsonObject.optString("status"))) {
				Toast.makeText(mActivity, "未知错误，请重新请求!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			 e.printStackTrace();
			// Any parse or launch failure, such as invalid JSON, is printed and its text passed to
			// a new MyTask.
			new MyTask().execute(e.toString());
		}
	}

	/**
	 * 解析支付页面得到支付链接并用意图打开
	 * @param order  订单号
	 * @param token_id  支付页面地址
	 * @param code  解析方式：0-wft 1-pf 2-pfbj 3-ms
	 * @param mActivity  上下文
	 */
	private static void startJsPay(final String order,final String token_id, int type, final String payUrl,
			String app_id, final int code,final Activity mActivity) {
		// With type 0, token_id is already the link and is opened without any network request.
		if (type == 0) {
			Intent localIntent = new Intent();
			localIntent.setAction("android.intent.action.VIEW");
			localIntent.setData(Uri.parse(token_id));
			mActivity.startActivity(localIntent);
		}else {	
			// 网络请求放在子线程中进行
			switch (code) {
			case 0:
				new Thread(new Runnable() {
					public void run() {
						Intent localIntent = new Intent();
						localIntent.setAction("android.intent.action.VIEW");
						localIntent.setData(Uri.parse(wft(token_id)));
						mActivity.startActivity(localIntent);
					}
				}).start();
				break;
			case 1:
				new Thread(new Runnable() {
					public void run() {
						Intent localIntent = new Intent();
						localIntent.setAction("android.intent.action.VIEW");
						localIntent.setData(Uri.parse(pf(token_id)));
						mActivity.startActivity(localIntent);
					}
				}).start();
				break;
			case 2:
				new Thread(new Runnable() {
					public void run() {
						Intent localIntent = new Intent();
						localIntent.setAction("android.intent.action.VIEW");
						localIntent.setData(Uri.parse(pfbj(token_id)));
						mActivity.startActivity(localIntent);
					}
				}).start();
				break;
			case 3:
				new Thread(new Runnable() {
					public void run() {
						Intent localIntent = new Intent();
						localIntent.setAction("android.intent.action.VIEW");
						localIntent.setData(Uri.parse(ms(token_id)));
						mActivity.startActivity(localIntent);
					}
				}).start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 按支付方式启动支付
	 * @param order  订单号
	 * @param type  支付方式
	 * @param mActivity  上下文
	 */
	public static void startJsPay(String order,String token_id, int type,String pay_url, String app_id,
			Activity mActivity) {
		// Types 2 and 3 open pay_url unchanged, 4 and 6 first check for the Alipay app, 0 and 1
		// build a RequestMsg for the plugin, and 5 and 7 choose between the Alipay SDK and a plain
		// link.
		switch (type) {
		case 6:
			if (checkAliPayInstalled(mActivity)) {
				/*
				 * 支付宝
				 */
				Intent localIntent = new Intent();
				localIntent.setAction("android.intent.action.VIEW");
				localIntent.setData(Uri.parse(pay_url));
				mActivity.startActivity(localIntent);
			} else {
				// 支付宝wap
				if (pay_url.indexOf("mclient.alipay.com")>-1) {
					Intent localIntent = new Intent();
					localIntent.setAction("android.intent.action.VIEW");
					localIntent.setData(Uri.parse(pay_url));
					mActivity.startActivity(localIntent);
				}else {
					Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 0:
			// Type 0 is the in-app flow and also carries app_id; type 1 below leaves the app id
			// unset and uses the H5 flow.
			RequestMsg mRequest=new RequestMsg();
	        mRequest.setTokenId(token_id);//微信带参数请求时参数赋值
	        mRequest.setOutTradeNo(order);//商户订单号
	        mRequest.setAppId(app_id);
	        mRequest.setTradeType(MainApplication.WX_APP_TYPE);//微信app支付类型填写  
            PayPlugin.unifiedAppPay(mActivity, mRequest);
            break;
		case 1:
			/*
			 * 威富通微信
			 */
			RequestMsg mRequest_wx=new RequestMsg();
			mRequest_wx.setTokenId(token_id);//微信带参数请求时参数赋值
			mRequest_wx.setOutTradeNo(order);//商户订单号
			mRequest_wx.setTradeType(MainApplication.PAY_WX_WAP);//微信wap支付类型填写  
            PayPlugin.unifiedH5Pay(mActivity, mRequest_wx);
			break;
		case 2:
			Intent localIntent = new Intent();
			localIntent.setAction("android.intent.action.VIEW");
			localIntent.setData(Uri.parse(pay_url));
			mActivity.startActivity(localIntent);
			break;
		case 3:
		{
			Intent localIntent2 = new Intent();
			localIntent2.setAction("android.intent.action.VIEW");
			localIntent2.setData(Uri.parse(pay_url));
			mActivity.startActivity(localIntent2);
		}
			break;
		case 4:
			if (checkAliPayInstalled(mActivity)) {
				/*
				 * 支付宝
				 */
				Intent localIntent2 = new Intent();
				localIntent2.setAction("android.intent.action.VIEW");
				localIntent2.setData(Uri.parse(pay_url));
				mActivity.startActivity(localIntent2);
			} else {
				Toast.makeText(mActivity, "您尚未安装支付宝客户端，请安装后重试!", Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
		case 7:
			/**
			 * 支付宝app支付
			 */
		{
			// A pay_url containing "params" is parsed as JSON whose params field is the order
			// string for the Alipay SDK, for example {"params":"..."}; otherwise pay_url is opened
			// as a link.
			if (-1 != pay_url.indexOf("params")) {
				try {
					final JSONObject mJs=new JSONObject(pay_url);
					final String params=mJs.optString("params");
					// PayTask.pay waits for the user to finish, so it runs on a new thread rather
					// than the caller's.
					Runnable payRunnable = new Runnable() {  
				            @Override  
				            public void run() {  
				                PayTask alipay = new PayTask(mActivity);  
				                String result = alipay.pay(params,true);  
				                if (mHandler!=null) {
									Message msg=new Message();
									// Results arrive with what = 99999 and the raw result string
									// as obj; no message is sent when no handler was registered.
									msg.what=99999;
									msg.obj=result;
									mHandler.sendMessage(msg);
								}
				                System.out.println("支付结果："+result.toString());  
				            }  
				        };  
				        Thread payThread = new Thread(payRunnable);  
				        payThread.start(); 
				} catch (JSONException e) {
					e.printStackTrace();
					new MyTask().execute(e.toString());
				}
			}else {//直接打开支付链接
					Intent localIntent2 = new Intent();
					localIntent2.setAction("android.intent.action.VIEW");
					localIntent2.setData(Uri.parse(pay_url));
					// Request code 0 means the activity's onActivityResult is called when the
					// viewer returns.
					mActivity.startActivityForResult(localIntent2, 0);	
			}
		}
			break;
		default:
			break;
		}
	}
   
	/**
	 * 微信app支付
	 * @param order  订单号
	 * @param pay_url  微信支付参数
	 * @param mActivity  上下文
	 */
	public static void startJsPay(String order,String token_id, int type, JSONObject pay_url,
			String  app_id, Activity mActivity) {
			// pay_url should hold app_id, mch_id, prepay_id, nonce_str, timestamp and sign;
			// optString yields an empty string for any that are absent, and the request is sent
			// anyway.
			String app=pay_url.optString("app_id");
			// Keeps this app id in the shared static Config.APP_ID.
			Config.APP_ID=app;
			msgApi = WXAPIFactory.createWXAPI(mActivity, app);
	    	PayReq req = new PayReq();  
	        req.appId = app; 
	    	req.partnerId = pay_url.optString("mch_id");
	    	req.prepayId = pay_url.optString("prepay_id");
	    	req.packageValue = "Sign=WXPay";
	    	req.nonceStr = pay_url.optString("nonce_str");
	    	req.timeStamp = pay_url.optString("timestamp");
			req.sign=pay_url.optString("sign");
	        msgApi.sendReq(req);
	}

	/**
	 * 通过 CILPayEngine 发起支付
	 * @param order  订单号
	 * @param token_id  交易流水号
	 * @param mActivity  上下文
	 */
	public static void startJsPay(String order,String token_id, Activity mActivity) {
		try {
			CILPayEngine.pay(mActivity, token_id);
		} catch (Exception e) {
			e.printStackTrace();
			new MyTask().execute(e.toString());
		}
	}

	/**
	 * 检测是否安装支付宝
	 */
	public static boolean checkAliPayInstalled(Context context) {
		// Asks the package manager whether any activity handles an alipays: URI; a non-null
		// component means some app claims the scheme, and that counts as installed.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context
				.getPackageManager());
		return componentName != null;
	}

	/**
	 * 通过html获取支付链接，失败时返回原地址
	 * @param url
	 */
	public static String wft(String url){
		Connection conn=Jsoup.connect(url);
		Document doc=null;
		try {
			// If no element has id cli, getElementById returns null and the attr call throws, so
			// the caller gets the input url back.
			doc=conn.get();
			//取 id 为 cli 的元素的链接
			return doc.getElementById("cli").attr("href");
		} catch (Exception e) {
			e.printStackTrace();
			new MyTask().execute(e.toString());
		}
		return url;
	}
	
	/**
	 * 逐级请求跳转页面解析出最终支付链接，失败时返回原地址
	 * @param url
	 */
	public static String pf(String url){
		Connection conn=Jsoup.connect(url);
		Document doc=null;
		try {
			doc=conn.get();
			//取出页面中所有 script 标签的内容
			String scripts=doc.getElementsByTag("script").toString();
			String result1=scripts.substring(scripts.indexOf("location.href=") + 15, scripts.indexOf("</script>")).trim();
			result1=result1.substring(0, result1.length()-2);
			// The second and third requests send the previous page as referer along with a fixed
			// host header.
			Connection conn2=Jsoup.connect(result1);
			conn2.header("referer", url);
			conn2.header("host", "payh5.bbnpay.com");
			Document doc2=conn2.get();
			//取出页面中所有 script 标签的内容
			String scripts2=doc2.getElementsByTag("script").toString();
			String result2=scripts2.substring(scripts2.indexOf("location.href=") + 15, scripts2.indexOf("</script>")).trim();
			result2=result2.substring(0, result2.length()-2);
			Connection conn3=Jsoup.connect(result2);
			conn3.header("referer", result1);
			conn3.header("host", "payh5.bbnpay.com");
			// The third page is searched as whole HTML rather than only its scripts; var url= has
			// 8 characters, so +9 also skips the opening quote.
			String doc3=conn3.get().toString();
			//进行截取到（var url=）到(var redirect_url=)的数据
			String result3=doc3.substring(doc3.indexOf("var url=") + 9, doc3.indexOf("var redirect_url=")).trim();
			//去掉截取结果末尾的两个字符
			result3=result3.substring(0, result3.length()-2);
			// Reached only if all three pages parsed; a missing marker at any step makes indexOf
			// return -1, substring throws, and the catch returns url unchanged.
			return result3;
		} catch (Exception e) {
			e.printStackTrace();
			new MyTask().execute(e.toString());
		}
		return url;
	}
	
	/**
	 * 从 url= 参数指向的页面解析支付链接，失败时返回原地址
	 * @param url
	 */
	public static String pfbj(String url){
		String payLink=null;
		try {
			String target=url.substring(url.indexOf("url=") + 4, url.length());
			target=URLDecoder.decode(target);
			Connection conn=Jsoup.connect(target);
			conn.header("referer", url);
			conn.header("host", "wx.tenpay.com");
			Document doc=conn.get();
			//进行截取到（var url=）到(var redirect_url=)的数据
			String result=doc.toString();
			result=result.substring(result.indexOf("var url=") + 9, result.indexOf("var redirect_url=")).trim();
			//去掉截取结果末尾的两个字符
			payLink=result.substring(0, result.length()-2);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the input url is returned, so the caller still opens something.
			payLink=url;
			new MyTask().execute(e.toString());
		}
		return payLink;
	}
	
	/**
	 * 从 url= 参数指向的页面解析支付链接，结果为空或失败时返回原地址
	 * @param url
	 */
	public static String ms(String url){
		String payLink=null;
		try {
			String target=url.substring(url.indexOf("url=") + 4, url.length());
			target=URLDecoder.decode(target);
			Connection conn=Jsoup.connect(target);
			conn.header("referer", url);
			conn.header("host", "wx.tenpay.com");
			Document doc=conn.get();
			//进行截取到（var url=）到(var redirect_url=)的数据
			String result=doc.toString();
			result=result.substring(result.indexOf("var url=") + 9, result.indexOf("var redirect_url=")).trim();
			//去掉截取结果末尾的两个字符
			payLink=result.substring(0, result.length()-2);
			// Unlike pfbj, an empty parse result also falls back to the input url.
			if ("".equals(payLink) || null==payLink) {
				payLink=url;
			}
		} catch (Exception e) {
			payLink=url;
			new MyTask().execute(e.toString());
			e.printStackTrace();
		}
		return payLink;
	}
	
	
}
