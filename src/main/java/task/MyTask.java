/*
 * Posts params[0] as "msg" and Config.ver as "ver" form fields to Config.NO_ALI_CALLBACK off the
 * main thread; failures are only printed.
 */
package task;

import android.os.AsyncTask;

import config.Config;

import org.jsoup.Jsoup;

/**
 * @Description: 在后台把错误信息上报到日志服务器
 */
public class MyTask extends AsyncTask<String, Void, Void> {
	@Override
	protected Void doInBackground(String... params) {
		try {
			Jsoup.connect(Config.NO_ALI_CALLBACK).data("ver", Config.ver).data("msg", params[0]).ignoreContentType(true).post();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
