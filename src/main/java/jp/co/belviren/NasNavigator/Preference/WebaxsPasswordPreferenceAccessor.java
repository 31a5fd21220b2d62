/*
 * Reads and writes a flat map of string names to string values kept as an XML preference file.
 * loadPrefFileNas turns the generic items read by the inherited loadPrefFile into a
 * WebaxsPasswordPreference, and outputPrefFile writes such an object back as a map element of
 * string elements. The two methods share no state, so a load, an edit of pass and an output
 * round-trip the data.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Webaxsのパスワード設定を読み書きするクラス
 */
public class WebaxsPasswordPreferenceAccessor extends PreferencesAccessor {
    static private final String TAG = "NasPWPrefAccessor";

    /**
     * PreferenceファイルからNAS固有の情報を読み出す。
     * @param context Context
     * @param fpref File Preferenceファイル
     * @return WebaxsPasswordPreference オブジェクト
     */
    static public WebaxsPasswordPreference loadPrefFileNas(
            Context context, File fpref) {
        Preference pref = loadPrefFile( fpref.getPath() );
        WebaxsPasswordPreference nasPref = new WebaxsPasswordPreference();
        for (ItemParam p : pref.getAll()) {
            // Every item value is cast to String, so a non-string item throws ClassCastException;
            // an item name seen twice keeps the later value.
            nasPref.pass.put(p.name, (String)p.value);
        }
        return nasPref;
    }

    /**
     * Writes, for example, pass {a=x} as a map element holding a string element with name a and
     * text x, one element per line. Errors are logged and swallowed, so callers get no failure
     * signal.
     */
    static public void outputPrefFile(
            Context context, String path, WebaxsPasswordPreference pref) {
        Log.d(TAG, "outputPrefFile : path = " + path);

        XmlSerializer xml = Xml.newSerializer();
        try {
            FileOutputStream fos = new FileOutputStream(path);
            xml.setOutput(fos, "utf-8");
            xml.startDocument("utf-8", true);
            xml.text("\n");
            xml.startTag("", "map");
            xml.text("\n");
            for (Map.Entry<String, String> e : pref.pass.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                xml.startTag("", "string");
                xml.attribute("", "name", key);
                xml.text(value);
                xml.endTag("", "string");
                xml.text("\n");
            }
            xml.endTag("", "map");
            xml.text("\n");
            xml.endDocument();
            xml.flush();
            fos.close();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "outputPrefFile : IllegalArgumentException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e(TAG, "outputPrefFile : IllegalStateException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "outputPrefFile : IOException");
            e.printStackTrace();
        }
    }

    /**
     * webaxs_pass[] settings.
     */
    static public class WebaxsPasswordPreference {
        public HashMap<String, String> pass = new HashMap();
    }
}
