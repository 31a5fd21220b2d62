package app.update;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.call.HttpCall;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.time.TimeConverter;

/**
 * Starts one asynchronous fetch of the update-info XML; the result arrives through UpdateCheckTask
 * on the client's executor.
 */
public final class UpdateCheckLauncher {
	@SuppressLint("LongLogTag")
	public static void startCheck(UpdateListener listener, boolean isRetry) throws IOException {
		HttpClient.Builder clientBuilder = new HttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		clientBuilder.connectTimeout = TimeConverter.checkDuration(unit);
		clientBuilder.writeTimeout = TimeConverter.checkDuration(unit);
		clientBuilder.readTimeout = TimeConverter.checkDuration(unit);
		HttpClient client = new HttpClient(clientBuilder);
		HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
		requestBuilder.url("https://updates.example/download/driver/hd/autoup/nas_app_info.xml");
		HttpRequest request = requestBuilder.build();
		Log.d("PreferenceUpdateCheckTask", "request:" + request);
		// Shutting down after enqueue still lets the queued call finish; the client then accepts
		// no new calls.
		new HttpCall(client, request, false).enqueue(new UpdateCheckTask(listener, isRetry));
		((ThreadPoolExecutor) client.dispatcher.executorService()).shutdown();
	}
}
