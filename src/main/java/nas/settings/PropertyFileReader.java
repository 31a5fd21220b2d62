/*
 * Reads a settings file through the inherited loadPrefFile and copies each entry's name and value
 * into a HashMap; a repeated name keeps the later value, and each value is cast to String.
 */
package nas.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** Reads a settings file into a key/value map.*/
public final class PropertyFileReader extends PreferencesAccessor {

    public static final class ValueMap {
        public HashMap<String, String> entries = new HashMap<>();
    }

    public static ValueMap loadMap(File settingsFile) {
        PrefObject prefDoc = loadPrefFile(settingsFile.getPath());

        // Export as key-value map
        ValueMap map = new ValueMap();
        for (PrefEntry pe : (ArrayList<PrefEntry>) prefDoc.entries) {
            map.entries.put(pe.name, (String) pe.value);
        }
        return map;
    }
}
