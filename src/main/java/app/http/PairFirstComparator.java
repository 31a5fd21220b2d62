/*
 * Orders Pair objects by their first element, which must be a String. Any other type throws
 * ClassCastException.
 */
package app.http;

import android.util.Pair;

import java.util.Comparator;

public final class PairFirstComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Pair p1 = (Pair) o1;
        Pair p2 = (Pair) o2;

        return ((String) p1.first).compareTo((String) p2.first);
    }
}
