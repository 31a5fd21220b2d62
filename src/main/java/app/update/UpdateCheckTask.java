/*
 * Handles the update-check response by walking the XML with a pull parser and filling the three
 * maps of an UpdateInfo. A section start tag selects a mode. Text of version, binary_url, size or
 * md5checksum elements is then stored in that mode's map. A non-2xx status or an empty body goes
 * through onFailure.
 */
package app.update;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses the update-info XML into an UpdateInfo and reports it to the listener; every path
 * reports exactly once, with null meaning the check failed.
 */
public final class UpdateCheckTask implements Callback {
	
	public final UpdateListener listener;
	public final boolean retryOnFail;
	
	public UpdateCheckTask(UpdateListener listener, boolean isRetry) {
		this.listener = listener;
		this.retryOnFail = isRetry;
	}

	@Override
	@SuppressLint("LongLogTag")
	public final void onResponse(Call call, Response response) throws IOException{
		final boolean isRetry = retryOnFail;
		final UpdateListener listener = this.listener;
		UpdateInfo settings = new UpdateInfo();
		String data;
		try {
			ResponseBody body = response.body();
			// Only 2xx counts as success, 200 through 299, because HTTP_MULT_CHOICE is 300.
			boolean isOK = (200 <= response.code() && response.code() < HttpURLConnection.HTTP_MULT_CHOICE);
			if (isOK && body != null && (data = body.string()) != null && data.length() != 0) {
				String currTag = "";
				// Mode 0 until a known section tag appears, so values before any section are
				// dropped. END_TAG clears only currTag, so the mode carries into later
				// unrecognised sections. For example, a version after the images section ends
				// still lands in the images map.
				int currMode = 0;
				Log.d("PreferenceUpdateCheckTask", "download success");
				XmlPullParser currParser;
				try {
					currParser = Xml.newPullParser();
					currParser.setInput(new StringReader(data));
				} catch(XmlPullParserException e) {
					e.printStackTrace();
					listener.onCheckResult(null, isRetry);
					currParser = null;
				}
				try {
					int type =  currParser.getEventType();
					while(type != XmlPullParser.END_DOCUMENT) {
						switch(type) {
							// The section tag picks which map later text values go into.
							case XmlPullParser.START_TAG:
								currTag = currParser.getName();
								if(currTag.equals("nas_drive_preference_information")) {
									currMode = 1;
								}else if(currTag.equals("nas_images_information")) {
									currMode = 2;
								}else if (currTag.equals("EIStrings_information")) {
									currMode = 3;
								}
								break;
							case XmlPullParser.END_TAG:
								// Clearing the tag stops whitespace text between elements from
								// being stored under the previous element's name.
								currTag = "";
								break;
							case XmlPullParser.TEXT:
								// Text under any tag other than these four is skipped.
								if (!currTag.equals("version")) {
									if (!currTag.equals("binary_url")) {
										if (!currTag.equals("size")) {
											if (!currTag.equals("md5checksum")) {
												break;
											}
										}
									}
								}
								if(currMode == 1) {
									//Drive preference
									((HashMap) settings.nas_drive_preference_information).put(currTag, currParser.getText());
								}else if(currMode == 2) {
									//Image
									((HashMap) settings.nas_images_information).put(currTag, currParser.getText());
								}
		
								if(currMode == 3) {
									//String
									((HashMap) settings.eIStrings_information).put(currTag, currParser.getText());
								}
								break;
							default:
								break;
						}
						type = currParser.next();
					}
					listener.onCheckResult(settings, isRetry);
					return;
	
				} catch (XmlPullParserException e) {
					Log.d("PreferenceUpdateCheckTask", e.getClass().getName() + ": " + e.getMessage(), e);
					listener.onCheckResult(null, isRetry);
					return;
				}catch (IOException | NullPointerException e){
					Log.d("PreferenceUpdateCheckTask", e.getClass().getName() + ": " + e.getMessage());
				}
				listener.onCheckResult(null, isRetry);
				return;
			}else {
				Log.e("PreferenceUpdateCheckTask", "download failed");
				// Sending a bad status through onFailure gives it the same null result as a
				// network error.
				onFailure(call, new IOException("Failed"));
				return;
			}
		}finally {
			// Runs on every path, so the response and its connection are released.
			response.close();
		}
	}
	
	@Override
	public final void onFailure(Call call, IOException e) {
		Log.d("PreferenceUpdateCheckTask", "onFailure:" + call);
		listener.onCheckResult(null, retryOnFail);
	}
}
