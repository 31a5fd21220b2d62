/*
 * Loads the list of supported NAS drive descriptions from one of two sources: a copy bundled as an
 * XML resource or a downloaded NASDrivePreference.xml in the app's private "nasPreference"
 * directory. loadDrives first scans the downloaded file only for its <version> text and compares
 * it with the built-in version. It then parses the chosen source with parseDrives, which turns
 * each product element into a DeviceInfo. openParser supplies parsers over the downloaded file;
 * the version scan consumes its parser, so a second one is opened before the drive list is read.
 * The result and the chosen version are kept in drives and currentVersion.
 */
package nas.settings;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.belviren.NasNavigator.R;

import app.dialog.DeviceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.update.Version;

public final class NasDriveConfigReader {
    public final Context mContext;
    public ArrayList drives;
    public Version currentVersion;

    public final List<DeviceInfo> loadDrives() {
        File externalFile = null;
        XmlPullParser parser;
        if (this.mContext == null) {
            parser = null;
        } else {
            File filePath = this.mContext.getDir("nasPreference", 0);
            String relativePath = filePath.getAbsolutePath();
            externalFile = new File(relativePath, "NASDrivePreference/NASDrivePreference.xml");
            parser = openParser(externalFile);
        }
        // The bundled resource is taken to have this version, and the downloaded file wins only if
        // its version is strictly newer.
        Version internalVersion = new Version("1.0.28");
        Version externalVersion = null;
        // parser is null when there is no context or the file is missing or unreadable, and then
        // externalVersion stays null.
        if (parser != null) {
            String TAG_VERSION = "version";
            Boolean readVersion = Boolean.FALSE;
            // Holds the text captured inside <version>; it stays empty if there is no such
            // element, giving Version("").
            String versionStr = new String();
            String str = new String();
            try {
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            parser.getName();
                            if (parser.getName().equals(TAG_VERSION)) {
                                readVersion = Boolean.TRUE;
                                str = new String();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // The end tag right after a version start tag commits the last text
                            // seen, so <version>1.0.30</version> sets versionStr to "1.0.30",
                            // which beats 1.0.28.
                            if (readVersion.booleanValue()) {
                                readVersion = Boolean.FALSE;
                                versionStr = str;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Every text token overwrites str, so only the last text before the
                            // closing tag counts.
                            str = parser.getText();
                            break;
                        default:
                            break;
                    }
                    // nextToken also reports comments, whitespace and other token types; they fall
                    // to default and are ignored.
                    event = parser.nextToken();
                }
            } catch (XmlPullParserException ex) {
                Log.d("NASNavigatorA[NasDrive]", ex.getClass().getName() + ": " + ex.getMessage());
                StackTraceElement[] stack = ex.getStackTrace();
                for (StackTraceElement stackTraceElement : stack) {
                    Log.d("NASNavigatorA[NasDrive]", stackTraceElement.toString());
                }
            } catch (IOException ex2) {
                Log.d("NASNavigatorA[NasDrive]", ex2.getClass().getName() + ": " + ex2.getMessage());
            }
            // Errors during the scan are only logged, so the version is built from whatever text
            // was committed before the failure.
            externalVersion = new Version(versionStr);
        }
        if (externalVersion == null || externalVersion.compareTo(internalVersion) <= 0) {
            XmlPullParser xml = this.mContext.getResources().getXml(R.xml.nas_drive_preference);
            this.currentVersion = internalVersion;
            this.drives = parseDrives(xml);
        } else {
            if (this.mContext != null) {
                File filePath2 = this.mContext.getDir("nasPreference", 0);
                String relativePath2 = filePath2.getAbsolutePath();
                externalFile = new File(relativePath2, "NASDrivePreference/NASDrivePreference.xml");
            }
            // A fresh parser is needed because the one above has already been read to the end.
            XmlPullParser xml2 = openParser(externalFile);
            this.currentVersion = externalVersion;
            this.drives = parseDrives(xml2);
        }
        return this.drives;
    }

    public NasDriveConfigReader(Context context) {
        this.mContext = context;
    }

    /**
     * Walks the parser's events and returns one DeviceInfo per product element; on a parse or I/O
     * error it logs and returns the drives collected so far.
     */
    public static ArrayList parseDrives(XmlPullParser parser) {
        Boolean readProduct = Boolean.FALSE;
        ArrayList drives = new ArrayList();
        DeviceInfo info = new DeviceInfo();
        try {
            int event = parser.getEventType();
            String TAG_RECEIVED_IN_PRODUCT = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The latest start tag name is handed to DeviceInfo together with that
                        // tag's attributes and any text that follows, so DeviceInfo decides which
                        // tags it understands.
                        TAG_RECEIVED_IN_PRODUCT = parser.getName();
                        if (parser.getName().equals("product")) {
                            readProduct = Boolean.TRUE;
                            // A new object for each product keeps fields of different products
                            // apart.
                            info = new DeviceInfo();
                        }
                        if (parser.getAttributeCount() > 0) {
                            HashMap<String, String> attributes = new HashMap<>();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                            // Attributes are gathered into a map by name, so duplicate attribute
                            // names keep the last value.
                            info.parseEntry(TAG_RECEIVED_IN_PRODUCT, attributes);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The first end tag after a product start appends info, whichever element
                        // it closes; later tags still update the same object because the list
                        // holds a reference to it.
                        if (readProduct.booleanValue()) {
                            drives.add(info);
                            readProduct = Boolean.FALSE;
                        }
                        // After any end tag, text such as whitespace between elements reaches
                        // parseProperty with an empty tag name.
                        TAG_RECEIVED_IN_PRODUCT = "";
                        break;
                    case XmlPullParser.TEXT:
                        info.parseProperty(TAG_RECEIVED_IN_PRODUCT, parser.getText());
                        break;
                    default:
                        break;
                }
                event = parser.nextToken();
            }
        } catch (XmlPullParserException ex) {
            Log.d("NASNavigatorA[NasDrive]", ex.getClass().getName() + ": " + ex.getMessage());
            StackTraceElement[] stack = ex.getStackTrace();
            for (StackTraceElement stackTraceElement : stack) {
                Log.d("NASNavigatorA[NasDrive]", stackTraceElement.toString());
            }
        } catch (IOException ex2) {
            Log.d("NASNavigatorA[NasDrive]", ex2.getClass().getName() + ": " + ex2.getMessage());
        }
        return drives;
    }

    /**
     * Returns a parser over the file, or null when the path is null, the file cannot be opened or
     * the input cannot be set; the stream stays open for the parser to read.
     */
    public static XmlPullParser openParser(File path) {
        if (path == null) {
            return null;
        }
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(path);
        } catch (FileNotFoundException ex) {
            Log.d("NASNavigatorA[NasDrive]", "external NASDrivePreference.xml not found");
        }
        if (fileStream != null) {
            try {
                XmlPullParser oParser = Xml.newPullParser();
                oParser.setInput(fileStream, "UTF-8");
                return oParser;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
