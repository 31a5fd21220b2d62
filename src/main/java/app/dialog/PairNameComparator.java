/*
 * Orders Pairs by their first elements as Strings, in natural case-sensitive order.
 */
package app.dialog;

import android.util.Pair;

import java.util.Comparator;

public final class PairNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ((String) ((Pair) obj).first).compareTo((String) ((Pair) obj2).first);
    }
}
