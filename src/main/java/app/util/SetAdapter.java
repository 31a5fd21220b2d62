/*
 * Abstract Set base that also carries SetMarker and fixes clear so subclasses cannot override it.
 */
package app.util;

import java.util.Set;

import app.markers.SetMarker;

public abstract class SetAdapter<T> implements Set<T>, SetMarker {
    @Override
    public final void clear() {
        // Throwing null raises NullPointerException, so every clear call fails.
        throw null;
    }
}
