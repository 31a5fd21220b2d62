/*
 * Input filter that accepts input only when every character is an ASCII letter, digit, space or
 * one of the listed symbols. Any other input is rejected whole by returning an empty string.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

public final class SymbolInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.toString().matches("^[0-9a-zA-Z!\"#$%&'()\\-^\\\\@\\[;:\\],./=~|`{+*}<>?_ ]*$")) {
            return source;
        } else {
            return "";
        }
    }
}
