/*
 * Edit text filter that passes input through unchanged when it holds only ASCII letters, digits,
 * underscores and hyphens, and otherwise strips every other character, so "a b.c" becomes "abc".
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphaNumFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
        String charSequence2 = charSequence.toString();
        if (charSequence2.matches("^[0-9a-zA-Z_\\-]*$")) {
            return charSequence;
        }
        return charSequence.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
    }
}
