/*
 * Holds three parallel arrays in loosely typed fields: indices, values and slots.
 */
package app.util;

import java.io.Serializable;

import app.sink.Sink;

import app.source.Source;

public final class SlotTable {
    public Object indices;
    public Serializable values;
    public Object slots;

    public SlotTable(int size, Source source, Sink sink, kotlinx.coroutines.flow.c flow) {
        super();
        // Each argument is stored in a field of a different name: flow goes to indices, sink to
        // values and source to slots.
        this.indices = flow;
        this.values = sink;
        this.slots = source;
    }

    /**
     * Empties every non-null slot set, resets indices to the identity mapping (index 3 back to 3)
     * and nulls each value. The indices and values arrays must be at least as long as slots.
     */
    public final void clearSlots() {
        int length = ((SetAdapter[]) slots).length;

        for(int i = 0; i < length; ++i) {
            SetAdapter set = ((SetAdapter[]) slots)[i];
            if (set != null) {
                set.clear();
            }

            ((int[]) indices)[i] = i;
            ((Object[]) values)[i] = null;
        }
    }
}
