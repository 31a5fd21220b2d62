// Part of the androidx.preference stand-in: builds a preference hierarchy from preference XML. Tags
// without a package name are classes of androidx.preference; others are fully-qualified classes with a
// (Context, AttributeSet) constructor.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

final class PreferenceInflater {
    private final Context context;

    PreferenceInflater(Context context) {
        this.context = context;
    }

    /** Inflates xmlResId; with a root, the top element's children are added to it. */
    PreferenceScreen inflate(int xmlResId, PreferenceScreen root, PreferenceManager manager) {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": no start tag found");
            }
            PreferenceScreen screen = root;
            if (screen == null) {
                Preference top = create(parser.getName(), attrs);
                if (!(top instanceof PreferenceScreen)) {
                    throw new InflateException(parser.getPositionDescription() + ": root must be a PreferenceScreen");
                }
                screen = (PreferenceScreen) top;
                screen.onAttachedToHierarchy(manager);
            }
            inflateChildren(parser, screen, attrs);
            return screen;
        } catch (InflateException e) {
            throw e;
        } catch (Exception e) {
            throw new InflateException(parser.getPositionDescription() + ": " + e, e);
        } finally {
            parser.close();
        }
    }

    private void inflateChildren(XmlPullParser parser, PreferenceGroup parent, AttributeSet attrs) throws Exception {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            Preference preference = create(parser.getName(), attrs);
            parent.addPreference(preference);
            if (preference instanceof PreferenceGroup) {
                inflateChildren(parser, (PreferenceGroup) preference, attrs);
            } else {
                // The library reads an <intent> child into the preference's intent and <extra>
                // into its extras; this stub skips every child of a non-group preference.
                skipElement(parser);
            }
        }
    }

    private static void skipElement(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            // child elements of a plain preference (e.g. <intent>) are not used
        }
    }

    private Preference create(String name, AttributeSet attrs) throws Exception {
        String className = name.indexOf('.') < 0 ? "androidx.preference." + name : name;
        Class<?> clazz = Class.forName(className, true, context.getClassLoader());
        return (Preference) clazz.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
    }
}
