/*
 * Downloads the update-info XML with OkHttp and turns it into a NasPUInfo whose three maps hold
 * version, binary_url, size and md5checksum for the drive preference, image and EIStrings
 * sections. Each call builds its own client, enqueues one GET, then shuts down that client's
 * dispatcher pool. The response handler walks the body with a pull parser. It remembers which
 * section tag opened last and which child tag is current, so each text event lands in the matching
 * map. A failed download, an empty body or a caught parse error normally reaches the callback as
 * null, and the caller's force flag is passed back unchanged.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the update-info XML once per call and reports the result through the callback; the
 * callback receives either a null failure report or the parsed info for a single request.
 */
public class PreferenceUpdateCheckTask {
    /**
     * デバッグ用ログのトレース名称
     */
    private static final String TAG = "PreferenceUpdateCheckTask";

    /**
     * 更新情報XMLファイルのダウンロードURL
     */
    private static final String UPDATE_INFO_URL = "https://updates.example/download/driver/hd/autoup/nas_app_info.xml";

    /**
     * 設定ファイルタイプ
     */
    private static final String UPDATE_INFO_TYPE_NAS_DRIVE_PREFERENCE = "nas_drive_preference_information";
    /**
     * Section tag names in the downloaded XML; each one selects which NasPUInfo map receives the
     * field values that follow it.
     */
    private static final String UPDATE_INFO_TYPE_NAS_IMAGES = "nas_images_information";
    private static final String UPDATE_INFO_TYPE_EISTRINGS = "EIStrings_information";

    /**
     * 更新情報XMLファイルを取得してバージョンを判定する
     */
    public void getNewPreferenceUpdateFileAndJudgmentProcessing(final PreferenceUpdateCheckCallBack callback, final boolean force) throws IOException {
        // Each 10-second limit applies separately to connecting, writing and reading; a timeout
        // arrives in onFailure as an IOException.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request.Builder builder = new Request.Builder().url(UPDATE_INFO_URL);
        Request request = builder.build();
        Log.d(TAG, "request:" + request);
        // enqueue returns at once, and the handlers below run later on an OkHttp worker thread,
        // not on the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure:" + call);
                // A null info tells the callback the check failed; force is handed back as
                // received.
                callback.preferenceUpdateCheckDidFinished(null, force);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Created before the try so the finally block has a non-null result to report
                // when no failure was reported, even when parsing produced nothing.
                NasPUInfo updateInfo = new NasPUInfo();
                // Set by every branch that has already sent a null report, so the finally block
                // does not send a second result.
                boolean failed = false;
                try {
                    // A status outside 200–299 or a missing body goes to the else branch, which
                    // reports through onFailure.
                    if (response.isSuccessful()
                            && response.body() != null) {
                        // string() reads the whole body into memory, and a body can be consumed
                        // only once.
                        final String xmlFile = response.body().string();
                        // An empty body is reported as a failure and parsing is skipped.
                        if (xmlFile == null || xmlFile.length() == 0) {
                            Log.e(TAG, "download failed");
                            // Calling onFailure here reports null to the callback; the finally
                            // block then reports nothing more.
                            onFailure(call, new IOException("Failed"));
                            failed = true;
                            return;
                        }
                        Log.d(TAG, "download success");
                        XmlPullParser parser;
                        try {
                            parser = Xml.newPullParser();
                            parser.setInput(
                                    new StringReader(xmlFile));
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                            // If the parser cannot be created or given the input, a null report is
                            // sent here and failed is set.
                            callback.preferenceUpdateCheckDidFinished(null, force);
                            failed = true;
                            parser = null;
                        }
                        try {
                            // currentTag holds the name of the element whose start tag was seen
                            // last, until an end tag clears it.
                            int eventType = parser.getEventType();
                            String currentTag = "";
                            // The flags record the section opened most recently; opening a section
                            // clears the other two, and a section's end tag does not reset them.
                            boolean isDrivePreference = false;
                            boolean isNasImages = false;
                            boolean isErrorStringsPreference = false;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_DOCUMENT:
                                        break;
                                    case XmlPullParser.START_TAG:
                                        // Every tag name is stored, but only the three section
                                        // names change the flags.
                                        currentTag = parser.getName();
                                        if (currentTag.equals(UPDATE_INFO_TYPE_NAS_DRIVE_PREFERENCE)) {
                                            isDrivePreference = true;
                                            isNasImages = false;
                                            isErrorStringsPreference = false;
                                        } else if (currentTag.equals(UPDATE_INFO_TYPE_NAS_IMAGES)) {
                                            isNasImages = true;
                                            isDrivePreference = false;
                                            isErrorStringsPreference = false;
                                        } else if (currentTag.equals(UPDATE_INFO_TYPE_EISTRINGS)) {
                                            isDrivePreference = false;
                                            isNasImages = false;
                                            isErrorStringsPreference = true;
                                        }
                                        break;
                                    case XmlPullParser.TEXT:
                                        // Only the four field tags are kept; for example
                                        // <nas_images_information><size>1024</size> stores
                                        // size=1024 in nas_images_information, and a repeated
                                        // field overwrites the earlier value.
                                        if (currentTag.equals("version")
                                                || currentTag.equals("binary_url")
                                                || currentTag.equals("size")
                                                || currentTag.equals("md5checksum")) {
                                            if (isDrivePreference) {
                                                updateInfo.nas_drive_preference_information.put(currentTag, parser.getText());
                                            } else if (isNasImages) {
                                                updateInfo.nas_images_information.put(currentTag, parser.getText());
                                            }

                                            // This is checked apart from the chain above, but the
                                            // flags are never set together, so at most one map
                                            // receives the text.
                                            if (isErrorStringsPreference) {
                                                updateInfo.eIStrings_information.put(currentTag, parser.getText());
                                            }
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        // Clearing the tag keeps the whitespace text between
                                        // elements from being stored as a field value.
                                        currentTag = "";
                                        break;
                                }

                                eventType = parser.next();
                            }
                        } catch (XmlPullParserException e) {
                            String exeptionName = e.getClass().getName();
                            String message = e.getMessage();
                            Log.d(TAG, exeptionName + ": " + message);
                            StackTraceElement[] ste = e.getStackTrace();
                            // The null report and the failed flag are set only when the exception
                            // carries a stack trace element; otherwise the finally block reports
                            // updateInfo as parsed so far.
                            if (ste.length > 0) {
                                Log.d(TAG, ste[0].toString());
                                callback.preferenceUpdateCheckDidFinished(null, force);
                                failed = true;
                            }
                        } catch (IOException e) {
                            String exeptionName = e.getClass().getName();
                            String message = e.getMessage();
                            Log.d(TAG, exeptionName + ": " + message);
                            callback.preferenceUpdateCheckDidFinished(null, force);
                            failed = true;
                        }
                    } else {
                        Log.e(TAG, "download failed");
                        onFailure(call, new IOException("Failed"));
                        failed = true;
                    }
                } finally {
                    if (response != null) {
                        // Closing the response releases its connection on every path, including
                        // the early return for an empty body.
                        response.close();
                    }
                    // Runs after every outcome above; the callback receives updateInfo, possibly
                    // partly filled, only when no null report was sent.
                    if (!failed) {
                        callback.preferenceUpdateCheckDidFinished(updateInfo, force);
                    }
                }
            }
        });

        // Shutting down this per-call client's pool lets the enqueued call run to completion while
        // the pool accepts no new work, so its threads end once the response is handled.
        client.dispatcher().executorService().shutdown();
    }
}
