/*
 * Filters text typed into the address and password fields according to a mode fixed at
 * construction.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter of the address and password fields, chosen by mode: 1 lets only digits and dots
 * through (IP address dialog), 0 and 2 only printable ASCII (login and admin password, as
 * SymbolInputFilter). A disallowed character rejects the whole inserted text.
 */
public final class MaxLengthFilter implements InputFilter {
    public final int mode;

    public MaxLengthFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        switch (mode) {
            case 1:
                if (source.toString().matches("^[0-9.]*$")) {
                    return source;
                }
                return "";
            case 0:
            case 2:
                return new SymbolInputFilter().filter(source, start, end, dest, dstart, dend);
            default:
                // Any other mode returns null, which InputFilter treats as accepting the input
                // unchanged.
                return null;
        }
    }
}
