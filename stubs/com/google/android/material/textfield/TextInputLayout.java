// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical layout around one
// EditText, with a hint and an error line under the field. Reads android:hint and, when the app
// declares the attributes, app:counterMaxLength and app:errorEnabled.
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private EditText editText;
    private CharSequence hint;
    private final TextView errorView;
    private boolean errorEnabled = false;
    private Drawable errorIcon;
    private int counterMaxLength = -1;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        errorView = new TextView(context);
        errorView.setTextAppearance(android.R.style.TextAppearance_Material_Caption);
        TypedValue error = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorError, error, true)) {
            errorView.setTextColor(error.data);
        }
        errorView.setVisibility(View.GONE);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ((attrs.getAttributeNameResource(i) >>> 24) == 0x01) {
                    if ("hint".equals(name)) {
                        int resId = attrs.getAttributeResourceValue(i, 0);
                        hint = resId != 0 ? context.getText(resId) : attrs.getAttributeValue(i);
                    }
                } else if ("counterMaxLength".equals(name)) {
                    counterMaxLength = attrs.getAttributeIntValue(i, -1);
                } else if ("errorEnabled".equals(name)) {
                    errorEnabled = attrs.getAttributeBooleanValue(i, false);
                }
            }
        }
        super.addView(errorView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            // Copies the layout's hint onto the field; the library class, when the layout has no
            // hint, takes the field's own hint instead, clears it there and draws it as a floating
            // label.
            if (hint != null) {
                editText.setHint(hint);
            }
            // the field stays above the error line
            int errorIndex = indexOfChild(errorView);
            super.addView(child, index < 0 || index > errorIndex ? errorIndex : index, params);
            return;
        }
        // A second EditText is added here as an ordinary child, while the library class throws
        // IllegalArgumentException for it.
        super.addView(child, index, params);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        if (!enabled) {
            errorView.setText(null);
            errorView.setVisibility(View.GONE);
        }
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    /** A non-null error is shown under the field (and turns errors on); null clears it. */
    public void setError(CharSequence error) {
        if (error == null) {
            errorView.setText(null);
            errorView.setVisibility(View.GONE);
            return;
        }
        errorEnabled = true;
        errorView.setText(error);
        errorView.setCompoundDrawablesRelativeWithIntrinsicBounds(errorIcon, null, null, null);
        errorView.setVisibility(View.VISIBLE);
    }

    public CharSequence getError() {
        return errorView.getVisibility() == View.VISIBLE ? errorView.getText() : null;
    }

    public void setErrorIconDrawable(Drawable errorIconDrawable) {
        errorIcon = errorIconDrawable;
        // Drawn at the start of the error line, while the library class shows the error icon at
        // the end of the field.
        errorView.setCompoundDrawablesRelativeWithIntrinsicBounds(errorIcon, null, null, null);
    }

    public void setCounterMaxLength(int maxLength) {
        // Only stored, and no counter is ever drawn, unlike the library class.
        counterMaxLength = maxLength;
    }

    public int getCounterMaxLength() {
        return counterMaxLength;
    }
}
