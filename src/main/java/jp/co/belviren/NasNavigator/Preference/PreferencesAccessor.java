/*
 * Reads a preference XML file with the Android pull parser into a Preference, which is a flat list
 * of named ItemParam entries. Object elements become nested Preference values, keyed by name and
 * index. loadPrefFile runs the event loop and passes each start tag to xmlItemParamReader, which
 * recurses for object elements and stores boolean and string elements in the Preference it is
 * given. Lookups scan the list in insertion order and use the first matching name, converting the
 * stored value where they can. The static directory helpers build the prefs/ and shared_prefs/
 * paths in the app's data directory and rename the old directory to the new name.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <pre>
 * プリファレンス情報 アクセサ
 *
 */
public class PreferencesAccessor {
    /**
     * These names are matched without regard to case by the reader, and one of them is stored as
     * tabname on every ItemParam to record the entry's kind.
     */
    protected static final String TAG_OBJECT  = "object";
    protected static final String TAG_MAP     = "map";
    protected static final String TAG_BOOLEAN = "boolean";
    protected static final String TAG_STRING  = "string";
    protected static final String UTF8 = "utf-8";
    private static final String TAG = "PreferencesAccessor";

    public static final String PREFERENCE_DIR = "prefs/";
    public static final String PREFERENCE_DIR_OLD = "shared_prefs/";
    public static final String PREF_TEMP_FILENAME = "preference_temp.xml";

    /**
     * プリファレンス設定を取得する
     * (XmlReader)
     */
    public static Preference loadPrefFile(final String fileName) {

        // On a missing file or a parse or I/O error, the error is logged and the items read so far
        // are returned, so callers get an empty or partial Preference rather than null.
        File file = new File(fileName);
        FileInputStream in = null;
        Preference result = new Preference(); // 読込結果

        try {
            in = new FileInputStream(file);
            XmlPullParser parser;
            parser = Xml.newPullParser();
            parser.setInput(in, UTF8);
            // イベント受信
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                // Only start tags are handed on. Tags the reader does not recognise, such as map,
                // are skipped, but their children are still reached by this loop.
                if (type == XmlPullParser.START_TAG) {
                    // 開始タグ
                    xmlItemParamReader(parser, result);
                } else if (type == XmlPullParser.END_TAG
                        && TAG_OBJECT.equalsIgnoreCase(parser.getName())) {
                    // object終了タグなら読み込み終了
                    break;
                }
                // After a string element, nextText has left the parser on its end tag, and this
                // call moves past it.
                type = parser.next();
            }
            in.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadPrefFileNas : FileNotFoundException");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "loadPrefFileNas : XmlPullParserException");
            e.printStackTrace();
        } catch (IOException e) {
          Log.e(TAG, "loadPrefFileNas : IOException");
          e.printStackTrace();
        }
        return result;
    }

    /**
     * XmlItemParamの読み込み
     * (XmlReader)
     * @param parser
     * @param param
     */
    public static void xmlItemParamReader(XmlPullParser parser, Preference param)
                    throws XmlPullParserException, IOException {
        // Dispatches on the name of the current start tag. Any other name falls through every
        // branch and adds nothing.
        String tmp_name = parser.getName();

        if (TAG_OBJECT.equalsIgnoreCase(tmp_name)) {
            // object -> preference
            String name = "";
            Preference object = new Preference();

            name = parser.getAttributeValue(null, "name");
            // Integer.valueOf throws NumberFormatException if the index attribute is absent or not
            // a decimal integer, and that exception is not caught here or in loadPrefFile's
            // handlers.
            int index = Integer.valueOf(parser.getAttributeValue(null, "index"));

            // Nested object elements recurse and consume their own end tags, so the first object
            // end tag seen here belongs to this element. Other end tags are ignored.
            while (true) {
                int type = parser.next();
                switch (type) {
                // 開始タグ
                case XmlPullParser.START_TAG:
                    // 属性を再帰的に読み込み
                    xmlItemParamReader(parser, object);
                    break;

                // 終了タグ
                case XmlPullParser.END_TAG:
                    if (TAG_OBJECT.equalsIgnoreCase(parser.getName())) {
                        // object終了タグなら読み込み終了
                        type = XmlPullParser.END_DOCUMENT;
                    }
                }
                // END_DOCUMENT also serves as the stop signal, so a file that ends before the
                // closing tag ends the loop as well.
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            // The nested Preference is added to the parent only after all of its children have
            // been read.
            param.put(name, object, index);
        } else if (TAG_BOOLEAN.equalsIgnoreCase(tmp_name)) {
            // BooleanValue -> boolean
            String name = "";
            boolean value = false;

            name = parser.getAttributeValue(null, "name");
            // Boolean.valueOf returns true only for the text "true" in any case. An absent
            // attribute therefore gives false.
            value = Boolean.valueOf(parser.getAttributeValue(null, "value"));

            param.put(name, value);
        } else if (TAG_STRING.equalsIgnoreCase(tmp_name)) {
            // StringValue -> String
            String name = "";
            String value = "";

            name = parser.getAttributeValue(null, "name");
            value = parser.nextText();

            param.put(name, value);
        }
    }

    /**
     * 設定値をpreference型に変換する
     */
    public static class Preference {
        /**
         * Entries keep insertion order and duplicate names are allowed. Each getter returns only
         * the first entry with a matching name.
         */
        public List<ItemParam> items = new ArrayList<ItemParam>();

        public void putAll(ArrayList<ItemParam> list) {
            this.items.addAll(list);
        }
        public void put(String name, boolean value) {
            this.items.add(new ItemParam(name, value, TAG_BOOLEAN, -1));
        }
        /**
         * Numbers are tagged with the same kind as text, but the value stored is the boxed number,
         * not a string.
         */
        public void put(String name, int value) {
            this.items.add(new ItemParam(name, value, TAG_STRING, -1));
        }
        public void put(String name, double value) {
            this.items.add(new ItemParam(name, value, TAG_STRING, -1));
        }
        public void put(String name, String value) {
            // A null string is stored as "", which keeps later toString calls in the getters from
            // failing on this entry.
            value = (null == value) ? "" : value;
            this.items.add(new ItemParam(name, value, TAG_STRING, -1));
        }
        public void put(String name, Preference value, int index) {
            value = (null == value) ? new Preference() : value;
            this.items.add(new ItemParam(name, value, TAG_OBJECT, index));
        }
        public List<ItemParam> getAll() {
            return this.items;
        }
        public int getInt(String name) {
            return get(name, 0);
        }
        public int get(String name, int dft) {
            // First tries the stored value as an Integer, then parses its text. For example, "42"
            // read from XML gives 42, while "4.2" gives dft. Only the first entry with this name
            // is checked, even if it cannot be converted.
            for (int i=0; this.items.size() > i; i++) {
                if (name.equals(this.items.get(i).name)) {
                    try {
                        return (Integer)this.items.get(i).value;
                    } catch (ClassCastException e) {
                        try {
                            return Integer.valueOf(this.items.get(i).value.toString());
                        } catch (Exception ce) {
                            return dft;
                        }
                    }
                }
            }
            return dft;
        }
        public double getDouble(String name) {
            return get(name, 0.0);
        }
        public double get(String name, double dft) {
            for (int i=0; this.items.size() > i; i++) {
                if (name.equals(this.items.get(i).name)) {
                    try {
                        // A stored Integer 3 fails the Double cast and is parsed again from "3",
                        // giving 3.0.
                        return (Double)this.items.get(i).value;
                    } catch (ClassCastException e) {
                        try {
                            return Double.valueOf(this.items.get(i).value.toString());
                        } catch (Exception ce) {
                            return dft;
                        }
                    }
                }
            }
            return dft;
        }
        public boolean getBoolean(String name) {
            return get(name, false);
        }
        public boolean get(String name, boolean dft) {
            for (int i=0; this.items.size() > i; i++) {
                if (name.equals(this.items.get(i).name)) {
                    try {
                        return (Boolean)this.items.get(i).value;
                    } catch (ClassCastException e) {
                        try {
                            // Boolean.valueOf does not throw. A non-null value that is not a
                            // Boolean gives true only for the text "true" in any case, and false
                            // otherwise, not dft.
                            return Boolean.valueOf(this.items.get(i).value.toString());
                        } catch (Exception ce) {
                            return dft;
                        }
                    }
                }
            }
            return dft;
        }
        public String getString(String name) {
            return get(name, (String)null);
        }
        public String get(String name, String dft) {
            for (int i=0; this.items.size() > i; i++) {
                if (name.equals(this.items.get(i).name)) {
                    // Any stored type is returned through toString, so an int stored as 5 comes
                    // back as "5".
                    return this.items.get(i).value.toString();
                }
            }
            return dft;
        }
        public Preference getPreference(String name, int index) {
            return get(name, index, (Preference)null);
        }
        public Preference get(String name, int index, Preference dft) {
            for (int i=0; this.items.size() > i; i++) {
                // Both name and index must match, which lets several object elements share one
                // name.
                if (name.equals(this.items.get(i).name)
                        && index == this.items.get(i).index) {
                    return (Preference)this.items.get(i).value;
                }
            }
            return dft;
        }
    }

    public static class ItemParam {
        public String name = "";
        /**
         * Holds the kind tag, such as boolean, string or object, rather than a display name.
         */
        public String tabname = "";
        public Object value;
        /**
         * -1 marks entries that are not objects. Only object entries carry the index read from
         * XML.
         */
        public int index = -1;

        public ItemParam(String name, Object value, String tabname, int index) {
            this.name = name;
            this.value = value;
            this.tabname = tabname;
            this.index = index;
        }
    }

    public static String getPrefDir(Context context) {
        // getDir creates the private temp directory if it does not exist. Its parent is the app's
        // data directory, so the result is that directory plus prefs/, ending with a slash.
        return (context.getDir("temp", Context.MODE_PRIVATE).getParent() +
                "/" + PREFERENCE_DIR);
    }

    public static String getPrefDirOld(Context context) {
        return (context.getDir("temp", Context.MODE_PRIVATE).getParent() +
                "/" + PREFERENCE_DIR_OLD);
    }

    public static void updatePrefDirName(Context context) {
        File old = new File(PreferencesAccessor.getPrefDirOld(context));
        File newFile = new File(PreferencesAccessor.getPrefDir(context));
        boolean update = false;

        // The rename happens only when prefs/ does not exist yet and shared_prefs/ does. An
        // existing prefs/ is left in place, and a second call after a successful rename finds
        // prefs/ and does nothing.
        if (false == newFile.exists() &&
                true == old.exists()) {
            update = true;
        }

        if (update) {
            Log.i(TAG, "updatePrefDirName : Update pref dir name. " +
                    newFile.getPath() + " << " + old.getPath());
            old.renameTo(newFile);
        }
    }
}
