/*
 * Input filter that lets through only ASCII letters, digits, underscore and hyphen. Matching input
 * passes unchanged; otherwise every other character is stripped, so "ab c!" becomes "abc".
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlnumHyphenInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        if (source.toString().matches("^[0-9a-zA-Z_\\-]*$")) {
            return source;
        } else {
            //英数以外をすべて削除するようにして対応
            return source.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
        }
    }
}
