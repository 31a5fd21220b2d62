/*
 * Relays checked-state changes to whatever listener the chip currently holds in its m field.
 */
package app.chip;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class ChipCheckedForwarder implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckedForwarder(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The field is read on every event, so a listener set or cleared later takes effect at
        // once; when it is null, the change is dropped.
        CompoundButton.OnCheckedChangeListener listener = this.chip.m;
        if (listener != null) {
            listener.onCheckedChanged(button, isChecked);
        }

    }
}
