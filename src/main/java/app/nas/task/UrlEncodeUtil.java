/*
 * URL-encodes one value as UTF-8 with URLEncoder.
 */
package app.nas.task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes the values of the web access launch URL.
 */
public final class UrlEncodeUtil {
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this raw-value return is not expected.
            return value;
        }
    }
}
