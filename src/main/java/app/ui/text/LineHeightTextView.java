/*
 * Text view that sets a line height in pixels only while b_2.b reports the theme attribute
 * textAppearanceLineHeightEnabled as true. The constructor first looks for a line height given on
 * the view itself and leaves it alone if one resolves. Otherwise it reads the view's text
 * appearance style id and applies that style's line height through applyLineHeight.
 * setTextAppearance repeats this step for every newly applied style.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.i0_2;

import a1.ByteReader;

import a4.b_2;

import jp.co.belviren.NasNavigator.R;

import k4.a_2;

/**
 * {@linkplain android.widget.TextView テキスト表示ウィジェット}の独自実装（TextView互換）。
 * <br>
 * 基本的に{@link i0_2}に委譲して実装されている。
 * 但し{@link #setTextAppearance(Context, int)}にて指定される
 * 属性値{@code android:textAppearance=@style/***}適用時に、
 * テキスト行高を自動的に適用させる処理を提供していること。
 *
 */
public final class LineHeightTextView extends i0_2 {
  public LineHeightTextView(Context context, AttributeSet attrs) {
    super(a_2.a(context, attrs, android.R.attr.textViewStyle, 0), attrs, android.R.attr.textViewStyle);
    final Context getContest = getContext();
    if (b_2.b(R.attr.textAppearanceLineHeightEnabled, getContest,true)) {
      final Resources.Theme theme = getContest.getTheme();
      // ビュー属性で指定された行高を取得する
      final TypedArray ta = theme.obtainStyledAttributes(attrs, ByteReader.V, android.R.attr.textViewStyle, 0);
      final int lineHeight = resolveLineHeight(getContest, ta, 1, 2);
      ta.recycle();
      // -1 means that neither index 1 nor index 2 of ByteReader.V produced a non-negative pixel
      // size.
      final boolean viewLineHeight = (lineHeight != -1);
      if (!viewLineHeight) {
        // 行高の指定がなければ、テキスト外観スタイルの行高を適用する
        final TypedArray taDetails = theme.obtainStyledAttributes(attrs,
            ByteReader.V, android.R.attr.textViewStyle, 0);
        // Index 0 of the same array is read as a style resource id, and -1 means no style is set.
        final int tvTextStyle = taDetails.getResourceId(0, -1);
        taDetails.recycle();
        if (tvTextStyle != -1) {
          applyLineHeight(tvTextStyle, theme);
        }
      }
    }
  }

  /**
   * Tries each given index in order and keeps the first non-negative pixel size. When an index
   * holds a reference, the reference id is looked up as an attribute in the current theme and the
   * dimension read from there. Returns -1 if nothing resolves, which includes an empty index list.
   */
  public static int resolveLineHeight(final Context context, final TypedArray typedArray, final int... attributeList) {
    int value = -1;
    TypedValue resolvedValue;
    for (int attr : attributeList) {
      // Checked at the start of every pass, so a later index is read only when all earlier ones
      // gave a negative result.
      if (value >= 0) {
        break;
      }
      resolvedValue = new TypedValue();
      if (typedArray.getValue(attr, resolvedValue) && resolvedValue.type == TypedValue.TYPE_REFERENCE) {
        final TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { resolvedValue.data });
        value = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
      } else {
        value = typedArray.getDimensionPixelSize(attr, -1);
      }
    }
    return value;
  }

  @Override
  public final void setTextAppearance(Context context, int resId) {
    super.setTextAppearance(context, resId);
    if (b_2.b(R.attr.textAppearanceLineHeightEnabled, context, true)) {
      applyLineHeight(resId, context.getTheme());
    }
  }

  public final void applyLineHeight(int resId, Resources.Theme theme) {
    // Reads ByteReader.U from the style resource, and the same indices 1 and 2 are tried in that
    // order.
    final TypedArray ta = theme.obtainStyledAttributes(resId, ByteReader.U);
    final int lineHeight = resolveLineHeight(getContext(), ta, 1, 2);
    ta.recycle();
    // A style with no line height leaves the current line height unchanged.
    if (lineHeight >= 0) {
      setLineHeight(lineHeight);
    }
  }
}
