/*
 * Sends the asynchronous request for the update-info XML and hands the response to
 * UpdateCheckTask, which reports to the listener. The URL comes from the nasnavigator.updateUrl
 * system property, with a built-in default.
 */
package app.update;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class UpdateCheckLauncher {
	@SuppressLint("LongLogTag")
	public static void startCheck(UpdateListener listener, boolean isRetry) throws IOException {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		clientBuilder.connectTimeout(10, unit);
		clientBuilder.writeTimeout(10, unit);
		clientBuilder.readTimeout(10, unit);
		OkHttpClient client = clientBuilder.build();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(System.getProperty("nasnavigator.updateUrl", "https://updates.example/download/driver/hd/autoup/nas_app_info.xml"));
		Request request = requestBuilder.build();
		Log.d("PreferenceUpdateCheckTask", "request:" + request);
		// Returns at once. The listener is called later from the callback on an OkHttp dispatcher
		// thread, not on the caller's thread.
		client.newCall(request).enqueue(new UpdateCheckTask(listener, isRetry));
		((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
	}
}
