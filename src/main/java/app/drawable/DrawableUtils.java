package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.Arrays;

/**
 * Drawable 유틸리티
 */
public final class DrawableUtils {
    /**
     * tint 가 있으면 이미지를 변경 가능하게 만들고 색상 적용 방법을 설정
     *
     * @param drawable 원본 이미지
     * @param tint null 이 아닐 때만 처리함
     * @param tintMode 색상 적용 방법
     * @return 결과 이미지
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        if (drawable == null) {
            return null;
        }
        if (tint != null) {
            // Mutating first keeps the tint mode off other drawables sharing the same constant
            // state.
            drawable = drawable.mutate();
            if (tintMode != null) {
                drawable.setTintMode(tintMode);
            }
        }
        return drawable;
    }

    /**
     * b 를 a 위의 가운데에 겹침. b 가 a 보다 크면 비율을 유지하며 a 크기에 맞춤
     */
    public static Drawable layerDrawables(Drawable a, Drawable b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Layer 1 is b, drawn above a. The size and gravity calls below use that index.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{a, b});
        int intrinsicWidth;
        int intrinsicHeight;
        // -1 means b has no intrinsic size. b then takes a's full size.
        if (b.getIntrinsicWidth() == -1 || b.getIntrinsicHeight() == -1) {
            intrinsicWidth = a.getIntrinsicWidth();
            intrinsicHeight = a.getIntrinsicHeight();
        } else if (b.getIntrinsicWidth() > a.getIntrinsicWidth() || b.getIntrinsicHeight() > a.getIntrinsicHeight()) {
            float aspectRatio = ((float) b.getIntrinsicWidth()) / ((float) b.getIntrinsicHeight());
            if (aspectRatio >= ((float) a.getIntrinsicWidth()) / ((float) a.getIntrinsicHeight())) {
                intrinsicWidth = a.getIntrinsicWidth();
                intrinsicHeight = (int) (((float) intrinsicWidth) / aspectRatio);
            } else {
                intrinsicHeight = a.getIntrinsicHeight();
                intrinsicWidth = (int) (aspectRatio * ((float) intrinsicHeight));
            }
        } else {
            intrinsicWidth = b.getIntrinsicWidth();
            intrinsicHeight = b.getIntrinsicHeight();
        }
        layerDrawable.setLayerSize(1, intrinsicWidth, intrinsicHeight);
        // 17 is Gravity.CENTER, which centers b both ways.
        layerDrawable.setLayerGravity(1, 17);
        return layerDrawable;
    }

    /**
     * 상태 배열에 state_checked 를 추가. 비어있는 칸(0)이 있으면 그 자리에 넣음
     */
    public static int[] withCheckedState(int[] states) {
        for (int i = 0; i < states.length; i++) {
            int state = states[i];
            if (state == android.R.attr.state_checked) {
                // The same array instance is returned when the state is already present.
                return states;
            }
            if (state == 0) {
                // The input is never changed. {5, 0, 0} becomes a copy {5, checked, 0}, and an
                // empty array becomes {checked}.
                int[] result = states.clone();
                result[i] = android.R.attr.state_checked;
                return result;
            }
        }
        int[] result = Arrays.copyOf(states, states.length + 1);
        result[states.length] = android.R.attr.state_checked;
        return result;
    }
}
