package pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ben.Order;

import com.alipay.sdk.app.PayTask;
import com.cardinfolink.engine.CILPayEngine;
import com.sun.net.httpserver.HttpServer;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import config.Config;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Drives Pay as an app does; pay pages and the log server are served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private HttpServer server;
	private String base;
	/**
	 * Maps a request path to the body served; any path not listed gets an empty html page.
	 */
	private final Map<String, String> pages = new HashMap<>();
	/**
	 * A blocking queue, because the server thread adds to it while a test thread polls it with a
	 * timeout.
	 */
	private final BlockingQueue<String> logs = new LinkedBlockingQueue<>();
	private Activity activity;
	/**
	 * Records the activities started from activity; getNextStartedActivity removes each one as it
	 * returns it.
	 */
	private ShadowActivity shadow;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the system pick a free port, so base is built from the bound port below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Looked up before the /log check, so /log also answers with a page body.
			String page = pages.getOrDefault(exchange.getRequestURI().getPath(), "<html></html>");
			if ("/log".equals(exchange.getRequestURI().getPath())) {
				// The whole form body, such as "ver=...&msg=...", is URL-decoded into one readable
				// string for contains checks.
				logs.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// The length is counted in UTF-8 bytes, not characters, so it matches what is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The port changes with each run, so the static callback address is reset in every setUp.
		Config.NO_ALI_CALLBACK = base + "/log";
		// setup() moves the activity through its lifecycle to resumed, so it can start other
		// activities.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(activity);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Tries up to 500 times with 20 ms sleeps, about 10 s. It idles the main looper before each
	 * check so posted results run first. The supplier may consume what it returns, as poll does.
	 */
	private static <T> T await(Supplier<T> found) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = found.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing came within 10 s");
	}

	private String opened() throws InterruptedException {
		// Each call takes the next started intent off the queue and returns its data Uri as text.
		return await(shadow::getNextStartedActivity).getData().toString();
	}

	private void pay(int type, String payUrl) {
		// payUrl goes in unescaped, so it must not contain a quote or a backslash.
		Pay.startPay(activity, "{\"status\":\"0\",\"type\":" + type + ",\"pay_url\":\"" + payUrl + "\"}");
	}

	private void installAlipay() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "alipay.app";
		info.activityInfo.name = "alipay.app.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info);
	}

	@Test
	public void errorStatusShowsItsToast() {
		String[][] cases = {{"1001", "参数为空!"}, {"1002", "商户号与产品号不匹配"}, {"1000", "未知错误，请重新请求!"}};
		for (String[] c : cases) {
			Pay.startPay(activity, "{\"status\":\"" + c[0] + "\"}");
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void swiftPassGetsTheWeChatOrder() {
		Pay.startPay(activity, "{\"status\":\"0\",\"type\":0,\"token_id\":\"t0\",\"out_order_no\":\"o0\",\"app_id\":\"wx0\"}");
		assertEquals("t0", PayPlugin.lastRequest.tokenId);
		assertEquals("o0", PayPlugin.lastRequest.outTradeNo);
		assertEquals("wx0", PayPlugin.lastRequest.appId);
		assertEquals(MainApplication.WX_APP_TYPE, PayPlugin.lastRequest.tradeType);

		Pay.startJsPay("o1", "t1", 1, "", "", activity);
		assertEquals("t1", PayPlugin.lastRequest.tokenId);
		assertEquals(MainApplication.PAY_WX_WAP, PayPlugin.lastRequest.tradeType);
	}

	@Test
	public void eachParserOpensTheLinkItFinds() throws Exception {
		// /pf1 leads to /pf2 and then /pf3 through location.href scripts, so the type-1 parser is
		// expected to follow the chain to the last page.
		pages.put("/wft", "<a id=\"cli\" href=\"weixin://wft\">pay</a>");
		pages.put("/pf1", "<script>location.href=\"" + base + "/pf2\";</script>");
		pages.put("/pf2", "<script>location.href=\"" + base + "/pf3\";</script>");
		pages.put("/pf3", "<script>var url=\"weixin://pf\";\nvar redirect_url=\"x\";</script>");
		pages.put("/pfbj", "<script>var url=\"weixin://pfbj\";\nvar redirect_url=\"x\";</script>");
		pages.put("/ms", "<script>var url=\"weixin://ms\";\nvar redirect_url=\"x\";</script>");
		// /go is not in pages, so its own body is empty and the expected link appears only on the
		// page named in its url parameter.
		String[][] cases = {{"0", base + "/wft", "weixin://wft"}, {"1", base + "/pf1", "weixin://pf"},
				{"2", base + "/go?url=" + URLEncoder.encode(base + "/pfbj", "UTF-8"), "weixin://pfbj"},
				{"3", base + "/go?url=" + URLEncoder.encode(base + "/ms", "UTF-8"), "weixin://ms"}};
		for (String[] c : cases) {
			Pay.startPay(activity, "{\"status\":\"0\",\"type\":1,\"code\":" + c[0] + ",\"pay_url\":\"" + c[1] + "\"}");
			assertEquals(c[2], opened());
		}
	}

	@Test
	public void aParserThatFindsNothingOpensTheGivenAddress() throws Exception {
		// Neither /go nor /empty is registered, so each parser code finds nothing and is expected
		// to open this address unchanged.
		String empty = base + "/go?url=" + URLEncoder.encode(base + "/empty", "UTF-8");
		for (int code = 0; code < 4; code++) {
			Pay.startPay(activity, "{\"status\":\"0\",\"type\":1,\"code\":" + code + ",\"pay_url\":\"" + empty + "\"}");
			assertEquals(empty, opened());
		}
	}

	@Test
	public void types2And3OpenThePayUrl() throws Exception {
		pay(2, "https://pay.example/2");
		assertEquals("https://pay.example/2", opened());
		pay(3, "https://pay.example/3");
		assertEquals("https://pay.example/3", opened());
	}

	@Test
	public void alipayLinksNeedTheAppOrAWapLink() throws Exception {
		// For both types, an alipays link without the app installed starts nothing and shows a
		// toast.
		for (int type : new int[] {4, 6}) {
			pay(type, "alipays://pay");
			assertNull(shadow.getNextStartedActivity());
			assertEquals("您尚未安装支付宝客户端，请安装后重试!", ShadowToast.getTextOfLatestToast());
		}
		// A wap link is opened by type 6 only; type 4 is expected to start nothing.
		pay(4, "https://mclient.alipay.com/4");
		assertNull(shadow.getNextStartedActivity());
		pay(6, "https://mclient.alipay.com/6");
		assertEquals("https://mclient.alipay.com/6", opened());

		installAlipay();
		pay(4, "alipays://pay4");
		assertEquals("alipays://pay4", opened());
		pay(6, "alipays://pay6");
		assertEquals("alipays://pay6", opened());
	}

	@Test
	public void types5And7PayThroughPayTaskOrOpenTheLinkForResult() throws Exception {
		BlockingQueue<Message> answers = new LinkedBlockingQueue<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				answers.add(Message.obtain(msg));
			}
		};
		for (int type : new int[] {5, 7}) {
			String params = "order" + type;
			// The triple backslashes become \" in the JSON, so pay_url holds the string
			// {"params":"order5"} for type 5.
			Pay.startPay(activity, "{\"status\":\"0\",\"type\":" + type + ",\"pay_url\":\"{\\\"params\\\":\\\"" + params + "\\\"}\"}", handler);
			Message answer = await(answers::poll);
			assertEquals(99999, answer.what);
			assertEquals(params, PayTask.lastOrder);
			// Calling pay again returns the same fixed result; it also sets lastOrder to the same
			// value after it was checked.
			assertEquals(new PayTask(activity).pay(params, true), answer.obj);

			pay(type, "https://pay.example/" + type);
			// It is read without await, so the for-result start is expected to happen
			// synchronously.
			ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
			assertEquals("https://pay.example/" + type, forResult.intent.getData().toString());
		}
	}

	@Test
	public void weChatGetsThePayRequest() {
		// Here pay_url is a nested JSON object, not a string.
		Pay.startPay(activity, "{\"status\":\"0\",\"type\":8,\"pay_url\":{\"app_id\":\"wx8\",\"mch_id\":\"m\","
				+ "\"prepay_id\":\"p\",\"nonce_str\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}");
		PayReq req = WXAPIFactory.lastReq;
		assertEquals("wx8", Config.APP_ID);
		assertEquals("wx8", req.appId);
		assertEquals("m", req.partnerId);
		assertEquals("p", req.prepayId);
		// packageValue is a fixed value, not taken from the input.
		assertEquals("Sign=WXPay", req.packageValue);
		assertEquals("n", req.nonceStr);
		assertEquals("1", req.timeStamp);
		assertEquals("s", req.sign);
	}

	@Test
	public void cardInfoLinkGetsTheTradeNumber() {
		Pay.startPay(activity, "{\"status\":\"0\",\"type\":10,\"tn\":\"tn10\"}");
		assertEquals("tn10", CILPayEngine.lastTn);
	}

	@Test
	public void aFailureIsPostedToTheLogServer() throws Exception {
		Pay.startPay(activity, "not json");
		// The report is posted from a background thread, so the test waits up to 10 s for the
		// server to receive it.
		String log = logs.poll(10, TimeUnit.SECONDS);
		assertNotNull(log);
		assertTrue(log, log.contains("JSONException") && log.contains(Config.ver));
	}

	@Test
	public void oneSharedOrder() {
		assertSame(Order.getInstance(), Order.getInstance());
	}
}
