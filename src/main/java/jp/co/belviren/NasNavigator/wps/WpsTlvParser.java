/*
 * Splits a buffer of WPS type-length-value elements into a map from 16-bit type to value bytes,
 * keeping the order in which types first appear. Each element is a two-byte big-endian type, a
 * two-byte big-endian length, then that many value bytes, and a small state counter walks the
 * buffer one byte at a time. The result is null unless the buffer ends exactly on an element
 * boundary.
 */
package jp.co.belviren.NasNavigator.wps;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WpsTlvParser {

    public static Map<Integer, byte[]> getParsedMap(byte[] data) {
        Map<Integer, byte[]> parsedValueMap = new LinkedHashMap<Integer, byte[]>();
        // States 0 and 1 read the type, 2 and 3 the length, and 4 onward the value bytes.
        int parseStatus = 0;
        int currentType = 0;
        int length = 0;
        byte value[] = null;
        int valueIndex = 0;

        for (byte b : data) {
            switch (parseStatus) {
                case 0:
                    // First byte of type
                    currentType = (b & 0xff) * 256;
                    break;
                case 1:
                    // Last byte of type
                    currentType += (b & 0xff);
                    break;
                case 2:
                    // First byte of length
                    length = (b & 0xff) * 256;
                    break;
                case 3:
                    // Last byte of length
                    length += (b & 0xff);
                    // A zero length stores a null value and restarts at the next type; continue
                    // skips the increment so the state stays 0.
                    if (length > 0) {
                        value = new byte[length];
                    } else {
                        parsedValueMap.put(currentType, null);
                        currentType = 0;
                        length = 0;
                        value = null;
                        parseStatus = 0;
                        continue;
                    }
                    valueIndex = 0;
                    break;
                default:
                    // Value
                    value[valueIndex++] = b;
                    if (valueIndex >= length) {
                        parsedValueMap.put(currentType, value);
                        currentType = 0;
                        length = 0;
                        value = null;
                        parseStatus = 0;
                        continue;
                    }
                    break;
            }

            parseStatus++;
        }

        // Parsing ended exactly on an element boundary
        boolean parseCompleted = parseStatus == 0 ? true : false;

        // For debug
        StringBuilder stringbuilder;

        Set<Integer> keySet = parsedValueMap.keySet();
        for (Integer key : keySet) {
            byte[] tempValue = parsedValueMap.get(key);        // key value
            stringbuilder = new StringBuilder();
            if (tempValue != null) {
                for(byte b : tempValue) {
                    stringbuilder.append(String.format("%02x", b));
                }
            }
            Log.d("", String.format("%04x : %d bytes", key, tempValue != null ? tempValue.length : 0));
        }

        // An empty buffer returns an empty map; a header promising more bytes than remain leaves
        // the state nonzero and discards everything parsed.
        if (parseCompleted) {
            return parsedValueMap;
        } else {
            Log.d("", "Parser Error!");
            return null;
        }
    }
}
