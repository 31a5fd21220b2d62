/*
 * Reads an XML preference file into a tree of PrefObject containers whose PrefEntry items carry a
 * name, a value, a type tag and an index. loadPrefFile pulls parser events and hands each start
 * tag to parseElement. parseElement records boolean and string elements as scalars and recurses
 * into object elements to build nested containers. The typed getters scan a container's entries in
 * order and return the first match, converting text where needed and falling back to the caller's
 * default. The add methods build entries of the same shape in code.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferencesAccessor {

    /**
     * Scalar entries carry index -1; object entries carry the index attribute from the file or the
     * caller, and getObject matches on it.
     */
    public static final class PrefEntry {
        public final String name;
        public final Object value;
        public final String type;
        public final int index;

        public PrefEntry(int index, Object toBeStored, String name, String type) {
            this.name = name;
            this.value = toBeStored;
            this.type = type;
            this.index = index;
        }

    }
    public static final class PrefObject {
        /**
         * Holds PrefEntry items in insertion order; duplicate names are kept, but every getter
         * returns the first match.
         */
        public final ArrayList entries = new ArrayList();

        public final boolean getBoolean(String name, boolean defaultValue) {
            int i = 0;
            while(true) {
                ArrayList list = entries;
                if(list.size() <= i) {
                    return defaultValue;
                }

                // A Boolean value is returned directly; any other value is converted from its
                // text. Boolean.valueOf gives true only for "true" in any case, so a string such
                // as "yes" yields false rather than the default.
                if(name.equals(((PrefEntry)list.get(i)).name)) {
                    try {
                        return ((Boolean)((PrefEntry)list.get(i)).value).booleanValue();
                    } catch (ClassCastException e) {
                        try {
                            return Boolean.valueOf(((PrefEntry)list.get(i)).value.toString()).booleanValue();
                        } catch (Exception e1) {
                            return defaultValue;
                        }
                    }
                }

                ++i;
            }
        }

        // Looks up a nested object by name and index
        public final PrefObject getObject(int idx, String name, PrefObject defaultValue) {
            int i = 0;

            while(true) {
                ArrayList list = entries;
                if(list.size() <= i) {
                    return defaultValue;
                }

                // Name and index must both match. Since scalars have index -1, an idx of 0 or more
                // only reaches object entries, and the matched value is cast to PrefObject.
                if(name.equals(((PrefEntry)list.get(i)).name) && idx == ((PrefEntry)list.get(i)).index) {
                    return (PrefObject)((PrefEntry)list.get(i)).value;
                }

                ++i;
            }
        }

        public final String getString(String name, String defaultValue) {
            int i = 0;

            while(true) {
                ArrayList list = entries;
                if(list.size() <= i) {
                    return defaultValue;
                }

                if(name.equals(((PrefEntry)list.get(i)).name)) {
                    // Any value type is returned through toString, so a Boolean entry reads as
                    // "true" or "false".
                    return ((PrefEntry)list.get(i)).value.toString();
                }

                ++i;
            }
        }

        public final int getInt(String name, int defaultValue) {
            int i = 0;

            while(true) {
                ArrayList list = this.entries;
                if(list.size() <= i) {
                    return defaultValue;
                }

                if(name.equals(((PrefEntry)list.get(i)).name)) {
                    try {
                        return ((Integer)((PrefEntry)list.get(i)).value).intValue();
                    } catch (ClassCastException e) {
                        try {
                            // Values parsed from XML are Strings, so this text path is the usual
                            // one for loaded files: "42" gives 42, while "4.2" or "" make
                            // Integer.valueOf throw and the default is returned.
                            return Integer.valueOf(((PrefEntry)list.get(i)).value.toString()).intValue();
                        } catch (Exception e1) {
                            return defaultValue;
                        }
                    }
                }

                ++i;
            }
        }

        public final void addObject(int idx, String name, PrefObject value) {
            entries.add(new PrefEntry(idx, value, name, "object"));
        }

        // Integers are stored with the "string" type
        public final void addInt(String name, int value) {
            this.entries.add(new PrefEntry(-1, Integer.valueOf(value), name, "string"));
        }

        public final void addString(String name, String value) {
            String stored = value;
            if(value == null) {
                stored = "";
            }

            this.entries.add(new PrefEntry(-1, stored, name, "string"));
        }

        public final void addBoolean(String name, boolean value) {
            if(value) {
                this.entries.add(new PrefEntry(-1, Boolean.valueOf(true), name, "boolean"));
            } else {
                this.entries.add(new PrefEntry(-1, Boolean.valueOf(false), name, "boolean"));
            }
        }
    }
    public static String getPrefsDirectory(Context context) {
        // getDir with mode 0 opens or creates a private app directory, and its parent is the app's
        // data directory. The result is a prefs folder there, ending in a slash so callers can
        // append a file name.
        return context.getDir("temp", 0).getParent() + "/prefs/";
    }

    public static PrefObject loadPrefFile(String s) {
        File f = new File(s);
        PrefObject PrefObj = new PrefObject();

        try {
            FileInputStream stream = new FileInputStream(f);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "utf-8");

            // A root element that is not object, boolean or string is ignored by parseElement, so
            // its children are read into PrefObj directly; end tags of nested objects are consumed
            // inside parseElement.
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType == XmlPullParser.START_TAG) {
                    parseElement(parser, PrefObj);
                } else if(eventType == XmlPullParser.END_TAG && "object".equalsIgnoreCase(parser.getName())) {
                    break;
                }
            }

            stream.close();
            return PrefObj;
        } catch (FileNotFoundException e_var) {
            Log.e("PreferencesAccessor", "loadPrefFileNas : FileNotFoundException");
            e_var.printStackTrace();
            return PrefObj;
        } catch (XmlPullParserException e_var) {
            Log.e("PreferencesAccessor", "loadPrefFileNas : XmlPullParserException");
            e_var.printStackTrace();
            return PrefObj;
        } catch (IOException e_var) {
            Log.e("PreferencesAccessor", "loadPrefFileNas : IOException");
            e_var.printStackTrace();
            return PrefObj;
        }
    }

    public static void parseElement(XmlPullParser parser, PrefObject target) throws IOException, XmlPullParserException {
        int idx;
        String name = parser.getName();
        if("object".equalsIgnoreCase(name)) {
            PrefObject PrefObjectNested = new PrefObject();
            String attrName = parser.getAttributeValue(null, "name");
            // For example, <object name="TargetBackupFolderList" index="0"> becomes one entry of
            // type object, with its child elements held in the nested container.
            idx = Integer.valueOf(parser.getAttributeValue(null, "index")).intValue();

            // Read child elements until the matching object end tag
            while(true) {
                int eventType = parser.next();
                if(eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if(eventType == XmlPullParser.START_TAG) {
                    // The recursive call consumes each nested object's own end tag, so the break
                    // below only fires on this object's end tag.
                    parseElement(parser, PrefObjectNested);
                } else if(eventType == XmlPullParser.END_TAG && "object".equalsIgnoreCase(parser.getName())) {
                    break;
                }
            }

            target.entries.add(new PrefEntry(idx, PrefObjectNested, attrName, "object"));
        } else {
            PrefEntry prefEntry;
            if("boolean".equalsIgnoreCase(name)) {
                String attrName = parser.getAttributeValue(null, "name");
                // A value attribute that is missing or is not "true" becomes false.
                boolean attrValue = Boolean.valueOf(parser.getAttributeValue(null, "value")).booleanValue();
                prefEntry = new PrefEntry(-1, Boolean.valueOf(attrValue), attrName, "boolean");
                target.entries.add(prefEntry);
            } else {
                if("string".equalsIgnoreCase(name)) {
                    String attrName = parser.getAttributeValue(null, "name");
                    // nextText reads the element's text and moves to its end tag, so <string
                    // name="Name">abc</string> stores "abc"; numbers in the file are kept as
                    // strings this way.
                    String attrValue = parser.nextText();
                    prefEntry = new PrefEntry(-1, attrValue, attrName, "string");
                    target.entries.add(prefEntry);
                }
            }
        }
    }
}
