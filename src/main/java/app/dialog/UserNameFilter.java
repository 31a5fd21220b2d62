/*
 * Removes disallowed characters from text typed into a user name field.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * User name input: keeps half-width letters, digits and - _ . ! # & @ $ * ^ % and drops the other
 * characters, e.g. "ad min" becomes "admin".
 */
public final class UserNameFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Inside the brackets, ^ after the first position, $, * and . are literal and \\- is a
        // hyphen. A source made only of allowed characters is returned unchanged; otherwise the
        // cleaned copy replaces it.
        if (!source.toString().matches("^[0-9a-zA-Z\\-_.!#&@$*^%]*$")) {
            return source.toString().replaceAll("[^0-9a-zA-Z\\-_.!#&@$*^%]", "");
        }
        return source;
    }
}
