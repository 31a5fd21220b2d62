/*
 * Input filter for name fields that drops every character outside 0-9, a-z, A-Z, underscore and
 * hyphen.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 使える文字は半角英数字と半角記号の_と-とし、それ以外の文字が入力された場合はすべて削除します。
 */
public final class NameInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String restrictionString = "^[0-9a-zA-Z_\\-]*$";

        // The whole source text is tested, so an all-allowed chunk is kept unchanged.
        if (source.toString().matches(restrictionString)) {
            return source;
        }

        // Otherwise only the bad characters go, for example "ab#c" becomes "abc".
        return source.toString().replaceAll("[^0-9a-zA-Z_\\-]", "");
    }
}
