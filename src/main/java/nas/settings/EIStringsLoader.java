/*
 * Picks a localized table of error and information messages and turns it into parallel code and
 * text lists. The table comes either from the bundled assets or from a newer downloaded copy in
 * the app's private "nasPreference" directory. loadStrings reads the downloaded version marker,
 * chooses the language file, opens the chosen source and hands the stream to parseStrings.
 * parseStrings fills errorCodes/errorTexts and infoCodes/infoTexts, where each code list lines up
 * index by index with its text list. The constructor leaves all four lists empty, so callers see
 * non-null lists before any load.
 */
package nas.settings;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jp.co.belviren.NasNavigator.R;

import org.xmlpull.v1.XmlPullParser;

import app.update.Version;

public final class EIStringsLoader {
    /**
     * Parallel to errorTexts: the code at a position labels the text at the same position, and
     * parseStrings puts 255 at position 0.
     */
    public ArrayList errorCodes;
    public ArrayList errorTexts;
    public final Context mContext;
    public ArrayList infoCodes;
    public ArrayList infoTexts;
    /**
     * Set by loadStrings to the version of whichever source it chose to read.
     */
    public Version currentVersion;

    public final void parseStrings(InputStream inputStream) {
        // Collects key-to-text pairs; a repeated key keeps the text seen last.
        HashMap<String, String> localHashMap = new HashMap<>();
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            // Current key: the value of the last attribute on the most recent start tag, cleared
            // by every end tag so text outside a keyed element is dropped.
            String str = "";
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        System.out.println("ドキュメント開始");
                        break;
                    case XmlPullParser.START_TAG:
                        int cnt = xmlPullParser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            str = xmlPullParser.getAttributeValue(i);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        str = "";
                        break;
                    case XmlPullParser.TEXT:
                        // Only text read while a key is set is stored, e.g. <string
                        // name="e12">Disk full</string> stores "e12" mapped to "Disk full".
                        if (str != "") {
                            localHashMap.put(str, xmlPullParser.getText());
                            break;
                        } else {
                            break;
                        }
                }
            }
        } catch (Exception e5) {
            // Any failure during parsing ends it here, and the pairs gathered so far are still
            // turned into lists below.
            System.out.println(e5.getStackTrace());
        }
        // Sorting by key orders the lists by string comparison, so "e10" comes before "e2".
        TreeMap<String, String> sortMap = new TreeMap<>(localHashMap);
        this.errorCodes = new ArrayList();
        this.errorTexts = new ArrayList();
        // Entry 0 is a fixed catch-all with code 255, and its text comes from app resources ahead
        // of the parsed codes.
        this.errorCodes.add(255);
        this.errorTexts.add(this.mContext.getResources().getString(R.string.naserror_ee));
        for (String e : sortMap.keySet()) {
            // Every key containing an e becomes an error entry: "e12" yields code 12 and the text
            // "E12: Disk full".
            if (e.contains("e")) {
                this.errorCodes.add(Integer.valueOf(Integer.parseInt(e.replace("e", ""))));
                this.errorTexts.add("E" + e.replace("e", "") + ": " + sortMap.get(e));
            }
        }
        this.infoCodes = new ArrayList();
        this.infoTexts = new ArrayList();
        this.infoCodes.add(255);
        this.infoTexts.add(this.mContext.getResources().getString(R.string.naserror_ii));
        for (String i2 : sortMap.keySet()) {
            // Information keys contain an i but no s; "i3" yields code 3 and the text "I3: "
            // followed by its message.
            if (i2.contains("i") && !i2.contains("s")) {
                this.infoCodes.add(Integer.valueOf(Integer.parseInt(i2.replace("i", ""))));
                this.infoTexts.add("I" + i2.replace("i", "") + ": " + sortMap.get(i2));
            }
        }
    }

    /**
     * Reads the downloaded version marker, chooses a language, then parses either the bundled
     * asset or the downloaded file, whichever has the higher version.
     */
    public final void loadStrings() {
        InputStream inputStream;
        InputStream is = null;
        AssetManager manager = this.mContext.getAssets();
        FileInputStream vis = null;
        try {
            // Mode 0 is private mode; getDir returns the app's private directory and creates it if
            // it is absent.
            File filePath = this.mContext.getDir("nasPreference", 0);
            String pathName = filePath.getAbsolutePath();
            File filename = new File(pathName, "EIStrings/versionEI.txt");
            vis = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            // A missing marker file leaves vis null, so only the bundled strings can be chosen.
            e.printStackTrace();
        }
        // Bundled assets are taken to have this version, and the downloaded copy is used only when
        // its marker compares strictly greater.
        Version lastOfficialVersion = new Version("1.0.9");
        Version lastDevelopVersion = null;
        if (vis != null) {
            String result = "";
            BufferedReader br = null;
            try {
                try {
                    InputStreamReader vir = new InputStreamReader(vis, "UTF-8");
                    br = new BufferedReader(vir);
                    String tmp = br.readLine();
                    // A UTF-8 byte order mark at the start of the file would otherwise become part
                    // of the version text.
                    if (tmp != null && tmp.startsWith("\ufeff")) {
                        tmp = tmp.substring(1);
                    }
                    result = tmp;
                } catch (Throwable th) {
                    vis.close();
                    if (br != null) {
                        br.close();
                    }
                    throw th;
                }
                vis.close();
                br.close();
            } catch (Exception e2) {
            }
            // If reading fails after the file opened, result stays empty and the Version is built
            // from "".
            lastDevelopVersion = new Version(result);
        }
        String language = Locale.getDefault().getLanguage();
        // find() matches anywhere in the code, so "zh-Hans" and "zh-Hant" pass through the zh
        // alternative; a language not in the list falls back to English.
        final Pattern pattern = Pattern.compile("de|en|es|fi|fr|it|ja|sv|th|zh");
        if (language.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN")) {
                language = String.valueOf(language) + "-Hans";
            }
            if (country.equals("TW")) {
                language = String.valueOf(language) + "-Hant";
            }
        }
        if (!pattern.matcher(language).find()) {
            language = "en";
        }
        // A French locale, for example, gives "EIStrings/strings-fr.xml"; the same relative path
        // is used both in assets and under the private directory.
        String assetName = "EIStrings/strings-" + language + ".xml";
        if (lastDevelopVersion == null || lastDevelopVersion.compareTo(lastOfficialVersion) <= 0) {
            this.currentVersion = lastOfficialVersion;
            try {
                is = manager.open(assetName);
            } catch (IOException e3) {
                // If the asset cannot be opened, is stays null and parseStrings receives null.
                e3.printStackTrace();
            }
            inputStream = is;
        } else {
            try {
                this.currentVersion = lastDevelopVersion;
                File filePath2 = this.mContext.getDir("nasPreference", 0);
                String pathName2 = filePath2.getAbsolutePath();
                File filename2 = new File(pathName2, assetName);
                inputStream = new FileInputStream(filename2);
            } catch (FileNotFoundException e4) {
                e4.printStackTrace();
                inputStream = null;
            }
        }
        parseStrings(inputStream);
    }

    public EIStringsLoader(Context context) {
        this.mContext = context;
        this.errorCodes = new ArrayList();
        this.errorTexts = new ArrayList();
        this.infoCodes = new ArrayList();
        this.infoTexts = new ArrayList();
    }
}
